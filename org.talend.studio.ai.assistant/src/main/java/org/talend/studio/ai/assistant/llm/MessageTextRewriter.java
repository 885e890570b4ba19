/*
 * Produces copies of chat messages with their text changed, either through a caller-supplied
 * string operator or by wholesale replacement. Studio message subclasses are rebuilt so that their
 * timestamp and agent fields survive. rewrite dispatches on four message kinds and returns the
 * original instance when the operator leaves every string equal, so callers can detect a change by
 * comparing references. replaceText swaps all content for one text, and for AI messages keeps each
 * tool call's identity while blanking its arguments. Both routes share the package-level build
 * helpers; null and other message kinds pass through unchanged.
 */
package org.talend.studio.ai.assistant.llm;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.Content;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.TextContent;
import dev.langchain4j.data.message.ToolExecutionResultMessage;
import dev.langchain4j.data.message.UserMessage;

import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Applies text-level transformations to Studio-aware chat messages while preserving the
 * concrete message type and studio metadata.
 *
 */
public final class MessageTextRewriter {

	/**
	 * Put in place of tool-call arguments by replaceText; it is a JSON object, so the arguments
	 * field still holds object-shaped text.
	 */
	static final String NEUTRALIZED_TOOL_ARGUMENTS =
			"{\"removed\":\"content neutralized by the security scanner\"}";

	private MessageTextRewriter() {
	}

	/**
	 * The operator may be applied to several strings of one message and must return an equal
	 * string for text it leaves alone, because equality decides whether a new message is built.
	 */
	public static ChatMessage rewrite(ChatMessage message, UnaryOperator<String> textRewriter) {
		if (message == null) {
			return null;
		}
		if (message instanceof UserMessage userMessage) {
			return rewriteUserMessage(userMessage, textRewriter);
		}
		if (message instanceof AiMessage aiMessage) {
			return rewriteAiMessage(aiMessage, textRewriter);
		}
		if (message instanceof SystemMessage systemMessage) {
			return rewriteSystemMessage(systemMessage, textRewriter);
		}
		if (message instanceof ToolExecutionResultMessage toolResultMessage) {
			return rewriteToolExecutionResultMessage(toolResultMessage, textRewriter);
		}
		return message;
	}

	public static ChatMessage replaceText(ChatMessage message, String replacement) {
		if (message == null) {
			return null;
		}
		if (message instanceof UserMessage userMessage) {
			// Every earlier content item, non-text items included, is dropped in favour of the
			// single replacement text.
			return buildUserMessage(userMessage, List.<Content>of(TextContent.from(replacement)));
		}
		if (message instanceof AiMessage aiMessage) {
			// Keep the call (name/id) but neutralize its arguments.
			List<ToolExecutionRequest> preservedRequests = aiMessage.hasToolExecutionRequests()
					? aiMessage.toolExecutionRequests().stream()
							.map(request -> request.toBuilder().arguments(NEUTRALIZED_TOOL_ARGUMENTS).build())
							.collect(Collectors.toList())
					: List.of();
			// Thinking is passed as null, so the rebuilt message carries none.
			return buildAiMessage(aiMessage, replacement, null, preservedRequests);
		}
		if (message instanceof SystemMessage) {
			return SystemMessage.from(replacement);
		}
		if (message instanceof ToolExecutionResultMessage toolResultMessage) {
			return buildToolExecutionResultMessage(toolResultMessage, List.<Content>of(TextContent.from(replacement)));
		}
		return message;
	}

	private static UserMessage rewriteUserMessage(UserMessage userMessage, UnaryOperator<String> textRewriter) {
		// A one-element array acts as a flag the lambda can set, since captured locals must be
		// effectively final. Only TextContent goes through the operator; other content is kept as
		// it is, and a rewritten item replaces only its own position.
		boolean[] changed = new boolean[1];
		List<Content> rewrittenContents = userMessage.contents().stream()
				.map(content -> {
					if (content instanceof TextContent textContent) {
						String rewritten = textRewriter.apply(textContent.text());
						if (!Objects.equals(rewritten, textContent.text())) {
							changed[0] = true;
							return TextContent.from(rewritten);
						}
						return content;
					}
					return content;
				})
				.collect(Collectors.toList());
		return changed[0] ? buildUserMessage(userMessage, rewrittenContents) : userMessage;
	}

	private static AiMessage rewriteAiMessage(AiMessage aiMessage, UnaryOperator<String> textRewriter) {
		// text() and thinking() are handed over as they are, so the operator also sees null when
		// the message has no text or no thinking.
		String rewrittenText = textRewriter.apply(aiMessage.text());
		String rewrittenThinking = textRewriter.apply(aiMessage.thinking());
		// Tool call arguments are rewritten too.
		boolean[] requestsChanged = new boolean[1];
		// Each request keeps its id and name, and only its arguments go through the operator; an
		// unchanged request is reused as the same object. When there are no requests, the original
		// list is passed through.
		List<ToolExecutionRequest> rewrittenRequests = aiMessage.hasToolExecutionRequests()
				? aiMessage.toolExecutionRequests().stream()
						.map(request -> {
							String rewrittenArguments = textRewriter.apply(request.arguments());
							if (Objects.equals(rewrittenArguments, request.arguments())) {
								return request;
							}
							requestsChanged[0] = true;
							return request.toBuilder().arguments(rewrittenArguments).build();
						})
						.collect(Collectors.toList())
				: aiMessage.toolExecutionRequests();

		// A difference in any one of the three triggers a rebuild; for example, a change to a
		// single argument still rebuilds the whole message, with text and thinking equal to the
		// originals.
		boolean changed = !Objects.equals(rewrittenText, aiMessage.text())
				|| !Objects.equals(rewrittenThinking, aiMessage.thinking())
				|| requestsChanged[0];
		return changed ? buildAiMessage(aiMessage, rewrittenText, rewrittenThinking, rewrittenRequests) : aiMessage;
	}

	private static SystemMessage rewriteSystemMessage(SystemMessage systemMessage, UnaryOperator<String> textRewriter) {
		String rewritten = textRewriter.apply(systemMessage.text());
		// A SystemMessage holds only its text, so building from the new text alone loses nothing.
		return Objects.equals(rewritten, systemMessage.text()) ? systemMessage : SystemMessage.from(rewritten);
	}

	private static ToolExecutionResultMessage rewriteToolExecutionResultMessage(
			ToolExecutionResultMessage toolResultMessage,
			UnaryOperator<String> textRewriter) {
		// Follows the same scheme as the user path; the builder below carries over the id, tool
		// name, error flag and attributes.
		boolean[] changed = new boolean[1];
		List<Content> rewrittenContents = toolResultMessage.contents().stream()
				.map(content -> {
					if (content instanceof TextContent textContent) {
						String rewritten = textRewriter.apply(textContent.text());
						if (!Objects.equals(rewritten, textContent.text())) {
							changed[0] = true;
							return TextContent.from(rewritten);
						}
						return content;
					}
					return content;
				})
				.collect(Collectors.toList());
		return changed[0] ? buildToolExecutionResultMessage(toolResultMessage, rewrittenContents) : toolResultMessage;
	}

	/**
	 * A StudioUserMessage keeps its original timestamp rather than taking the current time; a
	 * plain UserMessage is rebuilt as a plain one.
	 */
	static UserMessage buildUserMessage(UserMessage userMessage, List<Content> contents) {
		if (userMessage instanceof StudioUserMessage studioUserMessage) {
			return new StudioUserMessage.Builder()
					.timestamp(studioUserMessage.getTimestamp())
					.name(userMessage.name())
					.contents(contents)
					.attributes(userMessage.attributes())
					.build();
		}
		return new UserMessage.Builder()
				.name(userMessage.name())
				.contents(contents)
				.attributes(userMessage.attributes())
				.build();
	}

	static AiMessage buildAiMessage(AiMessage aiMessage, String text, String thinking,
			List<ToolExecutionRequest> toolExecutionRequests) {
		if (aiMessage instanceof StudioAiMessage studioAiMessage) {
			// The builder carries only the timestamp, so the agent id, name, stack and reply flag
			// are copied onto the built message afterwards; the stack list is shared, not copied.
			StudioAiMessage.Builder builder = new StudioAiMessage.Builder();
			builder.timestamp(studioAiMessage.getTimestamp());
			builder.text(text);
			builder.thinking(thinking);
			builder.toolExecutionRequests(toolExecutionRequests);
			builder.attributes(aiMessage.attributes());
			StudioAiMessage rebuilt = builder.build();
			rebuilt.setAgentId(studioAiMessage.getAgentId());
			rebuilt.setAgentName(studioAiMessage.getAgentName());
			rebuilt.setAgenticStack(studioAiMessage.getAgenticStack());
			rebuilt.setReplyable(studioAiMessage.isReplyable());
			return rebuilt;
		}
		return AiMessage.builder()
				.text(text)
				.thinking(thinking)
				.toolExecutionRequests(toolExecutionRequests)
				.attributes(aiMessage.attributes())
				.build();
	}

	static ToolExecutionResultMessage buildToolExecutionResultMessage(ToolExecutionResultMessage toolResultMessage,
			List<Content> contents) {
		return ToolExecutionResultMessage.builder()
				.id(toolResultMessage.id())
				.toolName(toolResultMessage.toolName())
				.contents(contents)
				.isError(toolResultMessage.isError())
				.attributes(toolResultMessage.attributes())
				.build();
	}
}
