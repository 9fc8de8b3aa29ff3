/*
 * Downloads the RSS feed at the given URL and walks it with a pull parser. Each item element
 * becomes a Message with title, description, summary, publication time and enclosure details, and
 * tags outside an item are ignored.
 */
package com.calteza.rssparser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Reads the items of an RSS 2.0 podcast feed. */
public class MyCustomFeedParser {
	private final String feedUrl;

	public MyCustomFeedParser(String feedUrl) {
		this.feedUrl = feedUrl;
	}

	/** The feed's episodes; on a feed that cannot be fetched or read, those read so far. */
	public List<Message> parse() {
		List<Message> messages = new ArrayList<Message>();
		InputStream in = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			in = connection.getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces off, the iTunes summary tag arrives under its literal name
			// itunes:summary, which the comparisons below rely on.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			Message message = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				String name = parser.getName();
				if (event == XmlPullParser.START_TAG) {
					if (name.equals("item")) {
						message = new Message();
					} else if (message == null) {
						// Channel-level tags such as the feed's own title come before any item and
						// are skipped here.
						continue;
					} else if (name.equals("title")) {
						message.setTitle(parser.nextText());
					} else if (name.equals("description")) {
						message.setDescription(parser.nextText());
					} else if (name.equals("itunes:summary")) {
						message.setAbout(parser.nextText());
					} else if (name.equals("pubDate")) {
						// US English lets day and month names match on any device locale; the time
						// is stored as epoch milliseconds.
						message.setDate(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
								.parse(parser.nextText().trim()).getTime());
					} else if (name.equals("enclosure")) {
						message.setUrl(parser.getAttributeValue(null, "url"));
						message.setFileSize(parser.getAttributeValue(null, "length"));
						message.setType(parser.getAttributeValue(null, "type"));
					}
				} else if (event == XmlPullParser.END_TAG && name.equals("item") && message != null) {
					// Items without itunes:summary fall back to their description for the about
					// text.
					if (message.getAbout() == null) {
						message.setAbout(message.getDescription());
					}
					messages.add(message);
					message = null;
				}
			}
		} catch (Exception e) {
			// Any failure, including an unparsable pubDate, stops the walk, and the item being
			// built is dropped.
			e.printStackTrace();
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {
			}
		}
		return messages;
	}
}
