/*
 * Holds one feed episode: its texts as strings, its publication time as epoch milliseconds, and
 * two flags for downloaded and favorite. It can be filled through a constructor or, from the
 * no-argument one, field by field through the setters. The seven-argument constructor leaves both
 * flags false, and the nine-argument one sets them after delegating. getDate turns the stored
 * milliseconds into the text the screens show, while getDateMilli returns them raw.
 */
package com.calteza.rssparser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Message {
	private String title;
	private String description;
	private String url;
	/**
	 * Kept as the text it arrived as, not parsed into a number.
	 */
	private String fileSize;
	private String type;
	/**
	 * Milliseconds since the epoch; 0 is used until set.
	 */
	private long date;
	private String about;
	private boolean download;
	private boolean favorite;

	public Message() {
	}

	public Message(String title, String description, String url, String fileSize, String type,
			long date, String about) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.fileSize = fileSize;
		this.type = type;
		this.date = date;
		this.about = about;
	}

	public Message(String title, String description, String url, String fileSize, String type,
			long date, String about, boolean download, boolean favorite) {
		// Sets the seven shared fields first, so only the two flags remain to assign here.
		this(title, description, url, fileSize, type, date, about);
		this.download = download;
		this.favorite = favorite;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAbout() {
		return about;
	}

	public void setAbout(String about) {
		this.about = about;
	}

	public long getDateMilli() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	/** The date as the screens show it. */
	public String getDate() {
		// A new formatter on each call keeps no shared SimpleDateFormat state between callers.
		// Locale.US keeps the month abbreviation in English on any device, and the pattern gives a
		// two-digit day, a three-letter month and a four-digit year, in the default time zone.
		return new SimpleDateFormat("dd MMM yyyy", Locale.US).format(new Date(date));
	}

	public boolean isDownload() {
		return download;
	}

	public void setDownload(boolean download) {
		this.download = download;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
}
