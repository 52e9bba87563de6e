package com.dalrebex.crowdsource.core;

/**
 * One pending push kept in the offline store until it reaches the server.
 */
public class CSEntry {

	/**
	 * No setter checks its argument, so any of these fields may stay null.
	 */
	private String uid;
	private String channel;
	private String topic;
	private String content;
	// Set at creation: the flush sends the entries stored before it started.
	private long timestamp = System.currentTimeMillis();

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Replaces the creation time, which decides whether a flush that is already running sends this
	 * entry.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
