package org.talend.studio.ai.assistant.history.model;

/**
 * One entry of a restored chat as the page shows it: the entry's content, what kind of entry it is
 * and when it was made. Entries are sorted by timestamp before they are sent to the page.
 */
public class DisplayedMessage {

	public enum MessageType {
		USER, AI, MODIFICATION_DETAILS, CLARIFICATION, FILE_PERMISSION, AGENTIC_TREE
	}

	private long timestamp;

	private Object content;

	private MessageType messageType;

	public static Builder builder() {
		return new Builder();
	}

	public long getTimestamp() {
		return timestamp;
	}

	public Object getContent() {
		return content;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public static class Builder {

		private final DisplayedMessage message = new DisplayedMessage();

		public Builder timestamp(long timestamp) {
			message.timestamp = timestamp;
			return this;
		}

		public Builder content(Object content) {
			message.content = content;
			return this;
		}

		public Builder messageType(MessageType messageType) {
			message.messageType = messageType;
			return this;
		}

		public DisplayedMessage build() {
			return message;
		}
	}
}
