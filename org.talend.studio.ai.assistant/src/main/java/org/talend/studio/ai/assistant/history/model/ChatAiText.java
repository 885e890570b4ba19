/*
 * Captures one AI reply as a mutable bean: its text, the answering agent's id and name, an agentic
 * stack of strings, a replyable flag and a timestamp. The from factory copies these values out of
 * a StudioAiMessage. The constructors leave the timestamp at 0, the stack null and replyable false
 * until set.
 */
package org.talend.studio.ai.assistant.history.model;

import java.util.List;

import org.talend.studio.ai.assistant.llm.StudioAiMessage;

public class ChatAiText {
	private long timestamp;
	private String text;
	private String agentId;
	private String agentName;
	private List<String> agenticStack;
	private boolean replyable;

	public ChatAiText() {

	}

	public ChatAiText(String text, String agentId, String agentName) {
		super();
		this.text = text;
		this.agentId = agentId;
		this.agentName = agentName;
	}

	/**
	 * Passes text, agent id and name to the constructor, then sets timestamp, stack and replyable;
	 * the stack list reference is stored as the message returns it, with no copy made here.
	 */
	public static ChatAiText from(StudioAiMessage message) {
		ChatAiText chatAiText = new ChatAiText(message.text(), message.getAgentId(), message.getAgentName());
		chatAiText.setTimestamp(message.getTimestamp());
		chatAiText.setAgenticStack(message.getAgenticStack());
		chatAiText.setReplyable(message.isReplyable());
		return chatAiText;
	}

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

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
