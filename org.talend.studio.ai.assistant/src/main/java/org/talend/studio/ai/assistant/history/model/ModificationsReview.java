package org.talend.studio.ai.assistant.history.model;

import java.util.Map;

/**
 * A modification review kept in chat memory: the review shown to the user and what became of it.
 * A review starts EXPIRED and becomes APPLIED or REJECTED when the user keeps or undoes the
 * modifications.
 */
public class ModificationsReview {

	public enum Status {
		EXPIRED, APPLIED, REJECTED
	}

	private long timestamp;

	private Map<String, Object> review;

	private Status status;

	/**
	 * For Jackson.
	 */
	public ModificationsReview() {
	}

	public ModificationsReview(Map<String, Object> review, Status status) {
		this.timestamp = System.currentTimeMillis();
		this.review = review;
		this.status = status;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public Map<String, Object> getReview() {
		return review;
	}

	public void setReview(Map<String, Object> review) {
		this.review = review;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
}
