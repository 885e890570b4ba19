/*
 * Extends the library AI message with a creation timestamp and agent attribution fields that the
 * base builder does not carry. Only the timestamp travels through the builder; the other fields
 * are set afterwards through setters or copied in by from().
 */
package org.talend.studio.ai.assistant.llm;

import dev.langchain4j.data.message.AiMessage;

import java.util.List;

/**
 * Add timestamp to an AI message.
 */
public class StudioAiMessage extends AiMessage implements IStudioMessage {

	private long timestamp;
	private String agentId;
	private String agentName;
	private List<String> agenticStack;
	private boolean replyable;

	public static class Builder extends AiMessage.Builder {
		/**
		 * Defaults to the moment the builder is created, not the moment build() runs.
		 */
		private long timestamp = System.currentTimeMillis();

		public StudioAiMessage.Builder timestamp(long timestamp) {
			this.timestamp = timestamp;
			return this;
		}

		@Override
		public StudioAiMessage build() {
			return new StudioAiMessage(this);
		}
	}

	/**
	 * Create StudioAiMessage
	 *
	 * @param builder
	 */
	public StudioAiMessage(StudioAiMessage.Builder builder) {
		super(builder);
		this.timestamp = builder.timestamp;
	}

	public static StudioAiMessage from(AiMessage aiMessage) {
		// The cast holds because build() is overridden here, so the chained base-builder calls
		// still end in a StudioAiMessage.
		StudioAiMessage studioAiMessage = (StudioAiMessage) new StudioAiMessage.Builder().text(aiMessage.text())
				.thinking(aiMessage.thinking()).toolExecutionRequests(aiMessage.toolExecutionRequests())
				.attributes(aiMessage.attributes()).build();
		// A plain AiMessage source gets the current time and no agent data; a Studio source has
		// all five fields copied, with the stack list passed by reference.
		if (aiMessage instanceof StudioAiMessage source) {
			studioAiMessage.timestamp = source.timestamp;
			studioAiMessage.agentId = source.agentId;
			studioAiMessage.agentName = source.agentName;
			studioAiMessage.agenticStack = source.agenticStack;
			studioAiMessage.replyable = source.replyable;
		}
		return studioAiMessage;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getAgentId() {
		return agentId;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public String getAgentName() {
		return agentName;
	}

	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	public List<String> getAgenticStack() {
		return agenticStack;
	}

	public void setAgenticStack(List<String> agenticStack) {
		this.agenticStack = agenticStack;
	}

	public boolean isReplyable() {
		return replyable;
	}

	public void setReplyable(boolean replyable) {
		this.replyable = replyable;
	}
}
