/*
 * Data holder for one broker event: six fields, each with a plain getter and setter and no checks,
 * so strings stay null and requestId stays zero until set.
 */
package com.dalrebex.revent.core;

/**
 * The event carried on the broker. Gson writes these six fields as they are on the wire.
 */
public class JEventMessage {

	private String content;
	private long requestId;
	private String sourceId;
	private String channel;
	private String topic;
	private String sessionId;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getRequestId() {
		return requestId;
	}

	/**
	 * Any long, negative or zero included, is kept as given.
	 */
	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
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

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
