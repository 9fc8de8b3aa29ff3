/*
 * Calls AppListLoader directly against the feed that the Device rule serves and checks what it
 * parses, saves and returns. Each test changes device.feed between loads, so a later load sees a
 * changed, empty or broken feed while the database keeps what earlier loads saved.
 */
package com.calteza.podcast;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.calteza.rssparser.Message;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
	/**
	 * Starts the feed server before each test and drops the database instance after it, so tests
	 * share no saved episodes.
	 */
	@Rule
	public Device device = new Device();
	private final Context context = RuntimeEnvironment.getApplication();

	private List<Message> load(String link, int index) {
		// loadInBackground runs synchronously on the test thread, with no loader manager involved.
		return new AppListLoader(context, link, index).loadInBackground();
	}

	/**
	 * Each title is followed by a semicolon, so three titles A, B, C give "A;B;C;".
	 */
	private static String titles(List<Message> messages) {
		StringBuilder titles = new StringBuilder();
		for (Message message : messages) {
			titles.append(message.getTitle()).append(';');
		}
		return titles.toString();
	}

	@Test
	public void firstStartSavesTheFeedAndListsItNewestFirst() {
		List<Message> messages = load(Device.LINK, 0);
		assertEquals("Proverbios 3;Proverbios 2;Proverbios 1;", titles(messages));
		Message newest = messages.get(0);
		assertEquals("Chapter three.", newest.getDescription());
		assertEquals("Trust with all your heart.", newest.getAbout());
		assertEquals(Device.EPISODE, newest.getUrl());
		assertEquals("3670016", newest.getFileSize());
		assertEquals("audio/mpeg", newest.getType());
		assertEquals(1382342400000L, newest.getDateMilli());
		assertEquals("21 Oct 2013", newest.getDate());
		// Loading must close every cursor it opened.
		Device.assertNoCursorOpen();

		// With an empty feed, the three rows can only come from what the first load saved.
		device.feed = "";
		assertEquals("later starts list from the database", 3, load(Device.LINK, 0).size());
	}

	@Test
	public void refreshAddsNewEpisodesOnce() {
		load(Device.LINK, 0);
		// Inserts a new item ahead of the first existing one; it has no separate about text, so
		// about must fall back on the description.
		device.feed = device.feed.replace("<item>", "<item><title>Proverbios 4</title><description>Chapter four."
				+ "</description><pubDate>Mon, 28 Oct 2013 08:00:00 +0000</pubDate><enclosure url="
				+ "\"http://localhost:8089/proverbios4.mp3\" length=\"1\" type=\"audio/mpeg\"/></item><item>");
		// Three saved episodes plus one new one give four titles, with none repeated and the new
		// one first.
		List<Message> messages = load(Device.LINK, 10);
		assertEquals("Proverbios 4;Proverbios 3;Proverbios 2;Proverbios 1;", titles(messages));
		assertEquals("about falls back on the description", "Chapter four.", messages.get(0).getAbout());
	}

	@Test
	public void unreachableOrBrokenFeedLeavesTheDatabaseList() {
		// An address that serves no feed, with an empty database, gives an empty list rather than
		// an exception.
		assertEquals(0, load("http://localhost:1/podcast.xml", 0).size());
		load(Device.LINK, 0);
		// Cutting the feed inside the second item leaves invalid XML; the load must still return
		// the three saved episodes.
		device.feed = device.feed.substring(0, device.feed.indexOf("<title>Proverbios 2"));
		assertEquals("Proverbios 3;Proverbios 2;Proverbios 1;", titles(load(Device.LINK, 10)));
	}
}
