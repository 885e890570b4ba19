/*
 * Immutable value types for a chat model reply, in two shapes. The first is a whole response:
 * ConverseResponse holds Output, Output holds Message, and Message holds a list of ContentBlock.
 * The second is a stream of events: message start, content block start, delta and stop events tied
 * together by a content block index, then metadata and message stop. Builders gather nullable
 * values, and each build() copies them into final fields. The static factories at the end assemble
 * the streaming events from plain strings and indexes. No field is checked for null, and nothing
 * checks that the indexes match across events.
 */
package org.talend.studio.qlik.llmgateway.internal.chat.response.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class LiteBedrock {

	/**
	 * Private so the outer class only groups the nested types and the static factories and is
	 * never instantiated.
	 */
	private LiteBedrock() {
	}

	/**
	 * Text, reasoning and tool use are three independent fields, and the builder does not require
	 * exactly one of them, so callers must null-check each accessor to learn what the block
	 * carries.
	 */
	public static final class ContentBlock {
		private final String text;
		private final ReasoningContentBlock reasoningContent;
		private final ToolUseBlock toolUse;

		private ContentBlock(final Builder builder) {
			this.text = builder.text;
			this.reasoningContent = builder.reasoningContent;
			this.toolUse = builder.toolUse;
		}

		public static Builder builder() {
			return new Builder();
		}

		/**
		 * Leaves text and reasoningContent null, so a block made here carries only the tool call.
		 */
		public static ContentBlock fromToolUse(final ToolUseBlock toolUse) {
			return builder().toolUse(toolUse).build();
		}

		public String text() {
			return this.text;
		}

		public ReasoningContentBlock reasoningContent() {

			return this.reasoningContent;
		}

		public ToolUseBlock toolUse() {
			return this.toolUse;
		}

		/**
		 * Mutable and reusable: each build() snapshots the current field references, so later
		 * setter calls change only blocks built after them.
		 */
		public static final class Builder {
			private String text;
			private ReasoningContentBlock reasoningContent;
			private ToolUseBlock toolUse;

			public Builder text(final String text) {
				this.text = text;
				return this;
			}

			public Builder reasoningContent(final ReasoningContentBlock reasoningContent) {
				this.reasoningContent = reasoningContent;
				return this;
			}

			public Builder toolUse(final ToolUseBlock toolUse) {
				this.toolUse = toolUse;
				return this;
			}

			public ContentBlock build() {
				return new ContentBlock(this);
			}
		}
	}

	/**
	 * Announces a new content block in a stream; only tool use has its own type, and every other
	 * kind maps to UNKNOWN.
	 */
	public static final class ContentBlockStart {
		public enum Type {TOOL_USE, UNKNOWN}

		private final Type type;
		private final ToolUseBlock toolUse;

		public ContentBlockStart(final Type type, final ToolUseBlock toolUse) {
			this.type = type;
			this.toolUse = toolUse;
		}

		public Type type() {
			return this.type;
		}

		public ToolUseBlock toolUse() {
			return this.toolUse;
		}

		/**
		 * True when the declared type is TOOL_USE, or when a tool block is present whose own type
		 * is TOOL_USE. ToolUseBlock defaults its type to TOOL_USE, so any non-null toolUse makes
		 * this true. For example, new ContentBlockStart(Type.UNKNOWN,
		 * ToolUseBlock.builder().build()) still returns true.
		 */
		public boolean isToolUseStart() {
			return this.type == Type.TOOL_USE || (this.toolUse != null && this.toolUse.type() == ToolUseBlock.Type.TOOL_USE);
		}
	}

	/**
	 * Carries one fragment of tool input as a raw string; fragments are not parsed or joined here.
	 */
	public static final class ToolUseBlockDelta {
		private final String input;

		public ToolUseBlockDelta(final String input) {
			this.input = input;
		}

		public String input() {
			return this.input;
		}
	}

	/**
	 * The type says which of the three payload fields is filled. The constructor is private, so
	 * only the three factories below can create a delta, and each one fills its own field and
	 * leaves the other two null.
	 */
	public static final class ContentBlockDelta {
		public enum Type {TEXT, REASONING_CONTENT, TOOL_USE}

		private final Type type;
		private final String text;
		private final ReasoningContentBlockDelta reasoningContent;
		private final ToolUseBlockDelta toolUse;

		private ContentBlockDelta(final Type type, final String text, final ReasoningContentBlockDelta reasoningContent,
				final ToolUseBlockDelta toolUse) {
			this.type = type;
			this.text = text;
			this.reasoningContent = reasoningContent;
			this.toolUse = toolUse;
		}

		public static ContentBlockDelta textDelta(final String text) {
			return new ContentBlockDelta(Type.TEXT, text, null, null);
		}

		/**
		 * Text and signature travel together in one nested delta, and either may be null when a
		 * fragment carries only one of them.
		 */
		public static ContentBlockDelta reasoningDelta(final String text, final String signature) {
			return new ContentBlockDelta(Type.REASONING_CONTENT, null, new ReasoningContentBlockDelta(text, signature), null);
		}

		public static ContentBlockDelta toolUseDelta(final String input) {
			return new ContentBlockDelta(Type.TOOL_USE, null, null, new ToolUseBlockDelta(input));
		}

		public Type type() {
			return this.type;
		}

		public String text() {
			return this.text;
		}

		public ReasoningContentBlockDelta reasoningContent() {
			return this.reasoningContent;
		}

		public ToolUseBlockDelta toolUse() {
			return this.toolUse;
		}
	}

	/**
	 * The index links this start event to the delta and stop events for the same block, since
	 * several blocks can be open in one stream.
	 */
	public static final class ContentBlockStartEvent {
		private final ContentBlockStart start;
		private final int contentBlockIndex;

		public ContentBlockStartEvent(final ContentBlockStart start, final int contentBlockIndex) {
			this.start = start;
			this.contentBlockIndex = contentBlockIndex;
		}

		public ContentBlockStart start() {
			return this.start;
		}

		public int contentBlockIndex() {
			return this.contentBlockIndex;
		}
	}

	public static final class ContentBlockDeltaEvent {
		private final ContentBlockDelta delta;
		private final int contentBlockIndex;

		public ContentBlockDeltaEvent(final ContentBlockDelta delta, final int contentBlockIndex) {
			this.delta = delta;
			this.contentBlockIndex = contentBlockIndex;
		}

		public ContentBlockDelta delta() {
			return this.delta;
		}

		public int contentBlockIndex() {
			return this.contentBlockIndex;
		}
	}

	/**
	 * Marks the end of the block with this index; it carries no content, so a consumer must have
	 * collected the deltas before this event arrives.
	 */
	public static final class ContentBlockStopEvent {
		private final int contentBlockIndex;

		public ContentBlockStopEvent(final int contentBlockIndex) {
			this.contentBlockIndex = contentBlockIndex;
		}

		public int contentBlockIndex() {
			return this.contentBlockIndex;
		}
	}

	/**
	 * Whole, non-streamed reply; it combines what the streaming side spreads across message stop
	 * and metadata events.
	 */
	public static final class ConverseResponse {
		private final Usage usage;
		private final Metrics metrics;
		private final Trace trace;
		private final String stopReason;
		/**
		 * Kept as a plain Object and never inspected here, so its shape is whatever the caller
		 * passed in.
		 */
		private final Object additionalModelResponseFields;
		private final Output output;

		private ConverseResponse(final Builder builder) {
			this.usage = builder.usage;
			this.metrics = builder.metrics;
			this.trace = builder.trace;
			this.stopReason = builder.stopReason;
			this.additionalModelResponseFields = builder.additionalModelResponseFields;
			this.output = builder.output;
		}

		public static Builder builder() {
			return new Builder();
		}

		public Usage usage() {
			return this.usage;
		}

		public Metrics metrics() {
			return this.metrics;
		}

		public Trace trace() {
			return this.trace;
		}

		public String stopReason() {
			return this.stopReason;
		}

		public Object additionalModelResponseFields() {
			return this.additionalModelResponseFields;
		}

		public Output output() {
			return this.output;
		}

		public static final class Builder {
			private Usage usage;
			private Metrics metrics;
			private Trace trace;
			private String stopReason;
			private Object additionalModelResponseFields;
			private Output output;

			public Builder usage(final Usage usage) {
				this.usage = usage;
				return this;
			}

			/**
			 * Hands a fresh Metrics.Builder to the function and stores whatever it returns. For
			 * example, b -> b.latencyMs(120L).build() gives latencyMs 120. A second call replaces
			 * the first, and a function returning null leaves metrics null.
			 */
			public Builder metrics(final Function<Metrics.Builder, Metrics> metricsBuilder) {
				this.metrics = metricsBuilder.apply(Metrics.builder());
				return this;
			}

			/**
			 * Works like metrics(): the function gets a new Trace.Builder, and its return value,
			 * even null, becomes the trace.
			 */
			public Builder trace(final Function<Trace.Builder, Trace> traceBuilder) {
				this.trace = traceBuilder.apply(Trace.builder());
				return this;
			}

			public Builder stopReason(final String stopReason) {
				this.stopReason = stopReason;
				return this;
			}

			public Builder additionalModelResponseFields(final Object additionalModelResponseFields) {
				this.additionalModelResponseFields = additionalModelResponseFields;
				return this;
			}

			/**
			 * The function gets an empty Output.Builder and usually sets a Message before calling
			 * build(); its result replaces any earlier output.
			 */
			public Builder output(final Function<Output.Builder, Output> outputBuilder) {
				this.output = outputBuilder.apply(Output.builder());
				return this;
			}

			public ConverseResponse build() {
				return new ConverseResponse(this);
			}
		}
	}

	/**
	 * Streaming counterpart of the usage, metrics and trace fields of ConverseResponse, sent on
	 * its own rather than with the message.
	 */
	public static final class ConverseStreamMetadataEvent {
		private final Usage usage;
		private final Metrics metrics;
		private final Trace trace;

		public ConverseStreamMetadataEvent(final Usage usage, final Metrics metrics, final Trace trace) {
			this.usage = usage;
			this.metrics = metrics;
			this.trace = trace;
		}

		public Usage usage() {
			return this.usage;
		}

		public Metrics metrics() {
			return this.metrics;
		}

		public Trace trace() {
			return this.trace;
		}
	}

	public static final class Output {
		private final Message message;

		private Output(final Builder builder) {
			this.message = builder.message;
		}

		public static Builder builder() {
			return new Builder();
		}

		public Message message() {
			return this.message;
		}

		public static final class Builder {
			private Message message;

			public Builder message(final Message message) {
				this.message = message;
				return this;
			}

			public Output build() {
				return new Output(this);
			}
		}
	}

	public static final class Message {
		private final String role;
		private final List<ContentBlock> content;

		private Message(final Builder builder) {
			this.role = builder.role;
			// Copying into a new ArrayList and wrapping it as unmodifiable keeps later changes to
			// the caller's list out of this message and makes content() read-only. A null list
			// passed to the builder makes the ArrayList copy throw NullPointerException, but null
			// elements are kept as they are.
			this.content = Collections.unmodifiableList(new ArrayList<>(builder.content));
		}

		public static Builder builder() {
			return new Builder();
		}

		public String role() {
			return this.role;
		}

		public List<ContentBlock> content() {
			return this.content;
		}

		public static final class Builder {
			private String role;
			/**
			 * Defaults to an empty list, so a message built without content() has an empty,
			 * non-null content list.
			 */
			private List<ContentBlock> content = List.of();

			public Builder role(final String role) {
				this.role = role;
				return this;
			}

			public Builder content(final List<ContentBlock> content) {
				this.content = content;
				return this;
			}
			public Message build() {
				return new Message(this);
			}
		}
	}

	public static final class MessageStartEvent {
		private final String role;

		public MessageStartEvent(final String role) {
			this.role = role;
		}

		public String role() {
			return this.role;
		}
	}

	/**
	 * The fields are the same as the matching pair on ConverseResponse, sent as the final event of
	 * a streamed message.
	 */
	public static final class MessageStopEvent {
		private final String stopReason;
		private final Object additionalModelResponseFields;

		public MessageStopEvent(final String stopReason, final Object additionalModelResponseFields) {
			this.stopReason = stopReason;
			this.additionalModelResponseFields = additionalModelResponseFields;
		}

		public String stopReason() {
			return this.stopReason;
		}

		public Object additionalModelResponseFields() {
			return this.additionalModelResponseFields;
		}
	}

	/**
	 * Wraps a single ReasoningTextBlock; the wrapper adds no data of its own.
	 */
	public static final class ReasoningContentBlock {
		private final ReasoningTextBlock reasoningText;

		private ReasoningContentBlock(final Builder builder) {
			this.reasoningText = builder.reasoningText;
		}

		public static Builder builder() {
			return new Builder();
		}

		public ReasoningTextBlock reasoningText() {
			return this.reasoningText;
		}

		public static final class Builder {
			private ReasoningTextBlock reasoningText;

			public Builder reasoningText(final ReasoningTextBlock reasoningText) {
				this.reasoningText = reasoningText;
				return this;
			}

			public ReasoningContentBlock build() {
				return new ReasoningContentBlock(this);
			}
		}
	}

	/**
	 * Streaming fragment with the same two fields as ReasoningTextBlock, whereas
	 * ReasoningTextBlock holds the complete reasoning of a finished block.
	 */
	public static final class ReasoningContentBlockDelta {
		private final String text;
		private final String signature;

		public ReasoningContentBlockDelta(final String text, final String signature) {
			this.text = text;
			this.signature = signature;
		}

		public String text() {
			return this.text;
		}

		public String signature() {
			return this.signature;
		}
	}

	public static final class ReasoningTextBlock {
		private final String text;
		private final String signature;

		private ReasoningTextBlock(final Builder builder) {
			this.text = builder.text;
			this.signature = builder.signature;
		}

		public static Builder builder() {
			return new Builder();
		}

		public String text() {
			return this.text;
		}

		public String signature() {
			return this.signature;
		}

		public static final class Builder {
			private String text;
			private String signature;

			public Builder text(final String text) {
				this.text = text;
				return this;
			}

			public Builder signature(final String signature) {
				this.signature = signature;
				return this;
			}

			public ReasoningTextBlock build() {
				return new ReasoningTextBlock(this);
			}
		}
	}

	public static final class ToolUseBlock {
		public enum Type {
			/**
			 * The wire value is the lowercase string form of this type, kept beside the constant
			 * and read through wireValue().
			 */
			TOOL_USE("tool_use");

			private final String wireValue;

			Type(final String wireValue) {
				this.wireValue = wireValue;
			}

			public String wireValue() {
				return this.wireValue;
			}
		}

		private final String toolUseId;
		private final String name;
		private final LiteAwsDocumentConverter.LiteDocument input;
		private final Type type;

		private ToolUseBlock(final Builder builder) {
			this.toolUseId = builder.toolUseId;
			this.name = builder.name;
			this.input = builder.input;
			// A null type falls back to TOOL_USE, so type() never returns null, and isToolUseStart
			// relies on that for any non-null block.
			this.type = builder.type == null ? Type.TOOL_USE : builder.type;
		}

		public static Builder builder() {
			return new Builder();
		}

		public String toolUseId() {
			return this.toolUseId;
		}

		public String name() {
			return this.name;
		}

		public LiteAwsDocumentConverter.LiteDocument input() {
			return this.input;
		}

		public Type type() {
			return this.type;
		}

		public static final class Builder {
			private String toolUseId;
			private String name;
			private LiteAwsDocumentConverter.LiteDocument input;
			private Type type;

			public Builder toolUseId(final String toolUseId) {
				this.toolUseId = toolUseId;
				return this;
			}

			public Builder name(final String name) {
				this.name = name;
				return this;
			}

			public Builder input(final LiteAwsDocumentConverter.LiteDocument input) {
				this.input = input;
				return this;
			}

			public Builder type(final Type type) {
				this.type = type;
				return this;
			}

			public ToolUseBlock build() {
				return new ToolUseBlock(this);
			}
		}
	}

	/**
	 * Boxed Integer fields let an absent count stay null instead of zero. totalTokens is stored as
	 * given and is not computed from the input and output counts.
	 */
	public static final class Usage {
		private final Integer inputTokens;
		private final Integer outputTokens;
		private final Integer totalTokens;
		private final Integer cacheReadInputTokens;
		private final Integer cacheWriteInputTokens;

		public Usage(final Integer inputTokens, final Integer outputTokens, final Integer totalTokens,
				final Integer cacheReadInputTokens, final Integer cacheWriteInputTokens) {
			this.inputTokens = inputTokens;
			this.outputTokens = outputTokens;
			this.totalTokens = totalTokens;
			this.cacheReadInputTokens = cacheReadInputTokens;
			this.cacheWriteInputTokens = cacheWriteInputTokens;
		}

		public Integer inputTokens() {
			return this.inputTokens;
		}

		public Integer outputTokens() {
			return this.outputTokens;
		}

		public Integer totalTokens() {
			return this.totalTokens;
		}

		public Integer cacheReadInputTokens() {
			return this.cacheReadInputTokens;
		}

		public Integer cacheWriteInputTokens() {
			return this.cacheWriteInputTokens;
		}
	}

	public static final class Metrics {
		/**
		 * Nullable Long, so a missing latency reads as null rather than 0.
		 */
		private final Long latencyMs;

		private Metrics(final Builder builder) {
			this.latencyMs = builder.latencyMs;
		}

		public static Builder builder() {
			return new Builder();
		}

		public Long latencyMs() {
			return this.latencyMs;
		}

		public static final class Builder {
			private Long latencyMs;

			public Builder latencyMs(final Long latencyMs) {
				this.latencyMs = latencyMs;
				return this;
			}

			public Metrics build() {
				return new Metrics(this);
			}
		}
	}

	/**
	 * Both values are held as opaque Objects and passed through without being read.
	 */
	public static final class Trace {
		private final Object guardrail;
		private final Object promptRouter;

		private Trace(final Builder builder) {
			this.guardrail = builder.guardrail;
			this.promptRouter = builder.promptRouter;
		}

		public static Builder builder() {
			return new Builder();
		}

		public Object guardrail() {
			return this.guardrail;
		}

		public Object promptRouter() {
			return this.promptRouter;
		}

		public static final class Builder {
			private Object guardrail;
			private Object promptRouter;

			public Builder guardrail(final Object guardrail) {
				this.guardrail = guardrail;
				return this;
			}

			public Builder promptRouter(final Object promptRouter) {
				this.promptRouter = promptRouter;
				return this;
			}

			public Trace build() {
				return new Trace(this);
			}
		}
	}

	/**
	 * Utility functions for AWS Bedrock event creation
	 */
	public static ContentBlockStartEvent toolUseStartEvent(String toolUseId, String name, int contentBlockIndex) {
		// The input document is left null, because a tool's arguments arrive later as string
		// fragments through toolUseDeltaEvent with the same index.
		ToolUseBlock toolUse = ToolUseBlock.builder()
				.toolUseId(toolUseId)
				.name(name)
				.type(ToolUseBlock.Type.TOOL_USE)
				.build();
		
		// Setting TOOL_USE on both the start and the nested block means isToolUseStart is true by
		// either of its checks.
		ContentBlockStart start = new ContentBlockStart(ContentBlockStart.Type.TOOL_USE, toolUse);
		return new ContentBlockStartEvent(start, contentBlockIndex);
	}

	public static ContentBlockDeltaEvent textDeltaEvent(String text, int contentBlockIndex) {
		// The index must equal the one used for this block's start and stop events; nothing here
		// checks that it does.
		ContentBlockDelta delta = ContentBlockDelta.textDelta(text);
		return new ContentBlockDeltaEvent(delta, contentBlockIndex);
	}

	public static ContentBlockDeltaEvent reasoningDeltaEvent(String text, String signature, int contentBlockIndex) {
		// Either argument may be null, for example a fragment that carries only a signature, and
		// both are stored unchanged.
		ContentBlockDelta delta = ContentBlockDelta.reasoningDelta(text, signature);
		return new ContentBlockDeltaEvent(delta, contentBlockIndex);
	}

	public static ContentBlockDeltaEvent toolUseDeltaEvent(String input, int contentBlockIndex) {
		// Each call wraps a single fragment; joining the fragments of one block in arrival order
		// is left to the consumer.
		ContentBlockDelta delta = ContentBlockDelta.toolUseDelta(input);
		return new ContentBlockDeltaEvent(delta, contentBlockIndex);
	}

	/**
	 * Carries only the index; it closes the block opened with that index.
	 */
	public static ContentBlockStopEvent contentBlockStopEvent(int contentBlockIndex) {
		return new ContentBlockStopEvent(contentBlockIndex);
	}

	public static MessageStopEvent messageStopEvent(String reason, Map<String, Object> fields) {
		// The map is stored by reference as the Object field, so changes the caller makes to it
		// later are visible through additionalModelResponseFields().
		return new MessageStopEvent(reason, fields);
	}
}
