package com.calteza.podcast;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.Window;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCloseGuard;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * What the device and the network give the app in a test: the feed served on this machine at
 * podcast_link's address (stubs/podcast.xml, or what the test puts in feed), and a new process
 * (PodcastDB's instance) after the test.
 */
public class Device extends ExternalResource {
	public static final String LINK = "http://localhost:8089/podcast.xml";
	public static final String EPISODE = "http://localhost:8089/proverbios3.mp3";
	/**
	 * Volatile because the server's handler thread reads it while the test thread replaces it.
	 */
	public volatile String feed;
	private HttpServer server;

	@Override
	protected void before() throws Exception {
		// Read again before every test, so a change one test makes to feed does not carry over.
		feed = new String(Files.readAllBytes(Paths.get("stubs/podcast.xml")), "UTF-8");
		server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
		// Only the feed is served. The episode addresses get no handler and are used as keys only.
		server.createContext("/podcast.xml", exchange -> {
			byte[] body = feed.getBytes("UTF-8");
			// With an empty feed the length is 0, which HttpServer takes to mean a chunked body of
			// any length; the body is then empty.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@Override
	protected void after() {
		server.stop(0);
		// Drops the database singleton, so the next test starts with a new instance, as a new
		// process would.
		PodcastDB.getInstance(RuntimeEnvironment.getApplication()).removeInstance();
	}

	/** Lists the served feed once, then opens PodcastDetail on an episode as a tap on its row does. */
	public static PodcastDetail openDetail(String url) {
		// Fills the database from the feed, so the detail screen can find the episode by its url.
		new AppListLoader(RuntimeEnvironment.getApplication(), LINK, 0).loadInBackground();
		AppStart.bindPodcastService();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PodcastDetail.class).putExtra("url", url);
		return Robolectric.buildActivity(PodcastDetail.class, intent).setup().get();
	}

	/** Opens the activity's options menu as its window does, and taps the item with that id. */
	public static MenuItem tapMenu(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Home is not in the inflated menu, so a lone item carries its id.
		MenuItem item = id == android.R.id.home ? new RoboMenuItem(id) : menu.findItem(id);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		return item;
	}

	/** Fails while a database cursor that the app opened is still open. */
	public static void assertNoCursorOpen() {
		// The close guard collects every resource left open; only those naming a Cursor fail here.
		for (Throwable open : ShadowCloseGuard.getErrors()) {
			assertFalse("a cursor is left open", open.toString().contains("Cursor"));
		}
	}
}
