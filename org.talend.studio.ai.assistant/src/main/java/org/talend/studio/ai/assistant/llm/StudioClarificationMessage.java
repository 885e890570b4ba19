package org.talend.studio.ai.assistant.llm;

import java.util.Map;

import org.talend.studio.ai.assistant.extension.model.Clarification;

/**
 * A clarification asked to the user, kept in chat memory with the answers the user gave. The
 * answers are keyed by question text.
 */
public class StudioClarificationMessage implements IStudioMessage {

	private long timestamp;
	private Clarification clarification;
	private boolean answered;
	private Map<String, Object> answers;

	/**
	 * For Jackson.
	 */
	public StudioClarificationMessage() {
	}

	public StudioClarificationMessage(Clarification clarification) {
		this.timestamp = System.currentTimeMillis();
		this.clarification = clarification;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public Clarification getClarification() {
		return clarification;
	}

	public void setClarification(Clarification clarification) {
		this.clarification = clarification;
	}

	public boolean isAnswered() {
		return answered;
	}

	public void setAnswered(boolean answered) {
		this.answered = answered;
	}

	public Map<String, Object> getAnswers() {
		return answers;
	}

	public void setAnswers(Map<String, Object> answers) {
		this.answers = answers;
	}
}
