package org.talend.studio.qlik.llmgateway.internal.chat.response.v2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Folds the events of a Converse-style stream into one {@link LiteBedrock.ConverseResponse}. Each
 * content block collects its deltas by block index and joins the message content when it stops.
 * A delta without a start opens its block, a stop without a start is ignored, and a delta of
 * another type on an index closes the block open there and opens a new one. Reasoning is kept
 * only when returnThinking is set. Events arrive on the HTTP client's thread, hence the locking.
 */
public class ConverseResponseFromStreamBuilder {

	private enum BlockType {
		TEXT, REASONING, TOOL_USE
	}

	private static final class OpenBlock {
		private final BlockType type;
		private final StringBuilder text = new StringBuilder();
		private final StringBuilder signature = new StringBuilder();
		private String toolUseId;
		private String toolName;

		private OpenBlock(final BlockType type) {
			this.type = type;
		}
	}

	private final boolean returnThinking;
	private final Map<Integer, OpenBlock> openBlocks = new TreeMap<>();
	private final List<LiteBedrock.ContentBlock> content = new ArrayList<>();
	private String role;
	private String stopReason;
	private Object additionalModelResponseFields;
	private LiteBedrock.Usage usage;
	private LiteBedrock.Metrics metrics;
	private LiteBedrock.Trace trace;

	public ConverseResponseFromStreamBuilder(final boolean returnThinking) {
		this.returnThinking = returnThinking;
	}

	public synchronized void append(final LiteBedrock.MessageStartEvent event) {
		this.role = event.role();
	}

	public synchronized void append(final LiteBedrock.ContentBlockStartEvent event) {
		if (event.start() != null && event.start().isToolUseStart()) {
			OpenBlock block = blockAt(event.contentBlockIndex(), BlockType.TOOL_USE);
			if (event.start().toolUse() != null) {
				block.toolUseId = event.start().toolUse().toolUseId();
				block.toolName = event.start().toolUse().name();
			}
		}
	}

	public synchronized void append(final LiteBedrock.ContentBlockDeltaEvent event) {
		LiteBedrock.ContentBlockDelta delta = event.delta();
		if (delta == null || delta.type() == null) {
			return;
		}
		switch (delta.type()) {
		case TEXT:
			if (delta.text() != null) {
				blockAt(event.contentBlockIndex(), BlockType.TEXT).text.append(delta.text());
			}
			break;
		case REASONING_CONTENT:
			if (returnThinking && delta.reasoningContent() != null) {
				OpenBlock block = blockAt(event.contentBlockIndex(), BlockType.REASONING);
				if (delta.reasoningContent().text() != null) {
					block.text.append(delta.reasoningContent().text());
				}
				if (delta.reasoningContent().signature() != null) {
					block.signature.append(delta.reasoningContent().signature());
				}
			}
			break;
		case TOOL_USE:
			OpenBlock block = blockAt(event.contentBlockIndex(), BlockType.TOOL_USE);
			if (delta.toolUse() != null && delta.toolUse().input() != null) {
				block.text.append(delta.toolUse().input());
			}
			break;
		default:
			break;
		}
	}

	public synchronized void append(final LiteBedrock.ContentBlockStopEvent event) {
		close(event.contentBlockIndex());
	}

	public synchronized void append(final LiteBedrock.MessageStopEvent event) {
		this.stopReason = event.stopReason();
		this.additionalModelResponseFields = event.additionalModelResponseFields();
	}

	public synchronized void append(final LiteBedrock.ConverseStreamMetadataEvent event) {
		this.usage = event.usage();
		this.metrics = event.metrics();
		this.trace = event.trace();
	}

	/**
	 * Closes the blocks still open, in index order, and builds the response.
	 */
	public synchronized LiteBedrock.ConverseResponse build() {
		for (Integer index : new ArrayList<>(openBlocks.keySet())) {
			close(index);
		}
		LiteBedrock.Message message = LiteBedrock.Message.builder().role(role == null ? "assistant" : role)
				.content(content).build();
		return LiteBedrock.ConverseResponse.builder().usage(usage).metrics(builder -> metrics).trace(builder -> trace)
				.stopReason(stopReason).additionalModelResponseFields(additionalModelResponseFields)
				.output(builder -> builder.message(message).build()).build();
	}

	private OpenBlock blockAt(final int index, final BlockType type) {
		OpenBlock block = openBlocks.get(index);
		if (block != null && block.type != type) {
			close(index);
			block = null;
		}
		if (block == null) {
			block = new OpenBlock(type);
			openBlocks.put(index, block);
		}
		return block;
	}

	private void close(final int index) {
		OpenBlock block = openBlocks.remove(index);
		if (block == null) {
			return;
		}
		switch (block.type) {
		case TEXT:
			content.add(LiteBedrock.ContentBlock.builder().text(block.text.toString()).build());
			break;
		case REASONING:
			content.add(LiteBedrock.ContentBlock.builder().reasoningContent(LiteBedrock.ReasoningContentBlock.builder()
					.reasoningText(LiteBedrock.ReasoningTextBlock.builder().text(block.text.toString())
							.signature(block.signature.length() == 0 ? null : block.signature.toString()).build())
					.build()).build());
			break;
		default:
			// A tool call streamed without any input has no input document.
			content.add(LiteBedrock.ContentBlock.fromToolUse(LiteBedrock.ToolUseBlock.builder().toolUseId(block.toolUseId)
					.name(block.toolName)
					.input(block.text.length() == 0 ? null : LiteAwsDocumentConverter.documentFromJson(block.text.toString()))
					.build()));
			break;
		}
	}
}
