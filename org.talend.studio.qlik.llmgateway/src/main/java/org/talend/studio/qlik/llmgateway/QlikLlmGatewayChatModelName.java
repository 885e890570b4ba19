/*
 * Enumerates model identifiers, each carrying the exact string sent as the model name.
 */
package org.talend.studio.qlik.llmgateway;

public enum QlikLlmGatewayChatModelName {
	CLAUDE_SONNET_3_5("bedrock/anthropic.claude-3-5-sonnet-20240620-v1:0");

	private final String stringValue;

	QlikLlmGatewayChatModelName(String stringValue) {
		this.stringValue = stringValue;
	}

	/**
	 * Returns the stored identifier rather than the constant name.
	 */
	@Override
	public String toString() {
		return stringValue;
	}
}
