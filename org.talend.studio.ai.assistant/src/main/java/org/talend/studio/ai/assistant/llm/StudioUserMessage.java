/*
 * Adds a timestamp to the library user message and provides a standalone builder; its build()
 * returns the base type, so callers cast the result.
 */
package org.talend.studio.ai.assistant.llm;

import dev.langchain4j.data.message.Content;
import dev.langchain4j.data.message.TextContent;
import dev.langchain4j.data.message.UserMessage;

import java.util.List;
import java.util.Map;

public class StudioUserMessage extends UserMessage implements IStudioMessage {

	private long timestamp;

	public StudioUserMessage(StudioUserMessage.Builder builder) {
		super(builder.name, builder.contents);
		this.timestamp = builder.timestamp;
		// Attribute entries are copied into the message's own map; a null builder map adds
		// nothing.
		if (builder.attributes!= null) {
			attributes().putAll(builder.attributes);
		}
	}

	public StudioUserMessage(String name, List<Content> contents) {
		super(name, contents);
		// Messages created without the builder are stamped at construction time.
		this.timestamp = System.currentTimeMillis();
	}

	public static StudioUserMessage from(UserMessage userMessage) {
		// Always stamps the current time, even when the source is already a StudioUserMessage with
		// its own timestamp.
		return (StudioUserMessage) new StudioUserMessage.Builder()
				.timestamp(System.currentTimeMillis())
				.name(userMessage.name())
				.contents(userMessage.contents())
				.attributes(userMessage.attributes())
				.build();
	}

	public static StudioUserMessage from(String text) {
		// Creates a message with a single text content and no name or attributes.
		return (StudioUserMessage) new StudioUserMessage.Builder()
				.timestamp(System.currentTimeMillis())
				.contents(List.of(TextContent.from(text)))
				.build();
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public static class Builder {
		/**
		 * Defaults to the time the builder is created.
		 */
		private long timestamp= System.currentTimeMillis();
		private String name;
		private List<Content> contents;
		private Map<String, Object> attributes;

		public StudioUserMessage.Builder timestamp(long timestamp) {
			this.timestamp= timestamp;
			return  this;
		}

		public StudioUserMessage.Builder name(String name) {
			this.name= name;
			return  this;
		}

		public StudioUserMessage.Builder contents(List<Content> contents) {
			this.contents= contents;
			return  this;
		}

		public StudioUserMessage.Builder attributes(Map<String, Object> attributes) {
			this.attributes= attributes;
			return  this;
		}

		public UserMessage build() {
			return  new StudioUserMessage(this);
		}
	}
}
