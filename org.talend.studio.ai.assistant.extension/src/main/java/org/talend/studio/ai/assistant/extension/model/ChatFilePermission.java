package org.talend.studio.ai.assistant.extension.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A request of a tool to access a file or folder, and the user's decision on it. It is kept in the chat
 * memory, so it is a Jackson bean.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatFilePermission {

	public enum Operation {
		read, write, create, delete
	}

	/**
	 * allow_once, allow_session and allow_path grant the access; deny refuses it.
	 */
	public enum Decision {
		allow_once, allow_session, allow_path, deny
	}

	private String requestId;
	private String filePath;
	private boolean folder;
	private Operation operation;
	private String purpose;
	private String requester;
	private Decision decision;
	private long timestamp = System.currentTimeMillis();

	public ChatFilePermission() {
	}

	public ChatFilePermission(String requestId, String filePath, boolean isFolder, Operation op, String purpose,
			String requester) {
		this.requestId = requestId;
		this.filePath = filePath;
		this.folder = isFolder;
		this.operation = op;
		this.purpose = purpose;
		this.requester = requester;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	public String getPurpose() {
		return purpose;
	}

	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}

	public String getRequester() {
		return requester;
	}

	public void setRequester(String requester) {
		this.requester = requester;
	}

	public Decision getDecision() {
		return decision;
	}

	public void setDecision(Decision decision) {
		this.decision = decision;
	}

	/**
	 * The UI answers with the name of a decision; any other answer refuses.
	 */
	public void setDecision(String decision) {
		Decision value = Decision.deny;
		for (Decision d : Decision.values()) {
			if (d.name().equals(decision)) {
				value = d;
			}
		}
		this.decision = value;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
