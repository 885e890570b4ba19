package org.talend.studio.qlik.llmgateway.internal.chat.response.v2;

/**
 * Holds tool input documents as the JSON text they were streamed in.
 */
public final class LiteAwsDocumentConverter {

	private LiteAwsDocumentConverter() {
	}

	/**
	 * Wraps the accumulated JSON text of a tool input. The text is kept as received, not parsed.
	 */
	public static LiteDocument documentFromJson(final String json) {
		return new LiteDocument(json);
	}

	/**
	 * A JSON document, kept as its raw text.
	 */
	public static final class LiteDocument {
		private final String rawJson;

		private LiteDocument(final String rawJson) {
			this.rawJson = rawJson;
		}

		public String rawJson() {
			return this.rawJson;
		}
	}
}
