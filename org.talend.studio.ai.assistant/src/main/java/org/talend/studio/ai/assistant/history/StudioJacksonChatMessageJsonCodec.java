/*
 * Reading goes through a Jackson tree. fromTree checks each message node: for a Studio node it
 * strips the Studio-only fields from a copy, lets the langchain4j mapper build the base message,
 * then copies that message into the Studio type and sets the stripped values back on it. Writing
 * hands the message objects straight to the same shared mapper. Every method wraps a
 * JsonProcessingException in an unchecked RuntimeException, so callers never handle a checked
 * exception.
 */
package org.talend.studio.ai.assistant.history;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.ChatMessageJsonCodec;
import dev.langchain4j.data.message.JacksonChatMessageJsonCodec;
import dev.langchain4j.data.message.UserMessage;

import java.util.ArrayList;
import java.util.List;

import org.talend.studio.ai.assistant.llm.StudioAiMessage;
import org.talend.studio.ai.assistant.llm.StudioUserMessage;

/**
 * JSON codec of chat messages that keeps the Studio message types. StudioUserMessage and
 * StudioAiMessage are written with their own fields (timestamp; agent id, name, stack and
 * replyable flag) and read back as the same types; the langchain4j codec would reject those
 * fields. Every other message is read and written as langchain4j does.
 */
public class StudioJacksonChatMessageJsonCodec implements ChatMessageJsonCodec {

	/**
	 * Built from the langchain4j message mapper builder so base message nodes get its type
	 * handling; the one instance is shared by all codec instances and methods.
	 */
	private static final ObjectMapper OBJECT_MAPPER = JacksonChatMessageJsonCodec.chatMessageJsonMapperBuilder().build();

	/**
	 * Only on a USER or AI node does this field pick the Studio branch; without it the node is
	 * read as a plain langchain4j message.
	 */
	private static final String TIMESTAMP = "timestamp"; //$NON-NLS-1$

	@Override
	public ChatMessage messageFromJson(String json) {
		try {
			return fromTree(OBJECT_MAPPER.readTree(json));
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<ChatMessage> messagesFromJson(String json) {
		List<ChatMessage> messages = new ArrayList<>();
		// A null input gives a new empty list instead of an error.
		if (json == null) {
			return messages;
		}
		try {
			JsonNode array = OBJECT_MAPPER.readTree(json);
			if (array != null) {
				// Iterating the root walks the array elements in order, so [{...},{...}] yields
				// two messages.
				for (JsonNode node : array) {
					messages.add(fromTree(node));
				}
			}
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
		return messages;
	}

	@Override
	public String messageToJson(ChatMessage message) {
		try {
			// Written with the same mapper that reads, so messageFromJson can read back what is
			// produced here.
			return OBJECT_MAPPER.writeValueAsString(message);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String messagesToJson(List<ChatMessage> messages) {
		try {
			return OBJECT_MAPPER.writeValueAsString(messages);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A USER or AI message that carries a timestamp was written from a Studio message.
	 */
	private static ChatMessage fromTree(JsonNode node) throws JsonProcessingException {
		// path never returns null, so a node with no type gives an empty string and falls through
		// to the plain read at the end.
		String type = node.path("type").asText(); //$NON-NLS-1$
		// The pattern binds objectNode only for JSON objects; anything else, or an object without
		// a timestamp, is read directly.
		if (!node.has(TIMESTAMP) || !(node instanceof ObjectNode objectNode)) {
			return OBJECT_MAPPER.treeToValue(node, ChatMessage.class);
		}
		if ("USER".equals(type)) { //$NON-NLS-1$
			// The Studio fields are removed from a copy, not from the caller's tree, before the
			// base mapper sees it.
			ObjectNode base = objectNode.deepCopy();
			// remove returns the removed node, so the timestamp is read and dropped in one step;
			// non-numeric text reads as 0.
			long timestamp = base.remove(TIMESTAMP).asLong();
			UserMessage userMessage = (UserMessage) OBJECT_MAPPER.treeToValue(base, ChatMessage.class);
			return new StudioUserMessage.Builder()
					.timestamp(timestamp)
					.name(userMessage.name())
					.contents(userMessage.contents())
					.attributes(userMessage.attributes())
					.build();
		}
		if ("AI".equals(type)) { //$NON-NLS-1$
			ObjectNode base = objectNode.deepCopy();
			long timestamp = base.remove(TIMESTAMP).asLong();
			// A field that is absent gives null from remove, which the setters below handle.
			JsonNode agentId = base.remove("agentId"); //$NON-NLS-1$
			JsonNode agentName = base.remove("agentName"); //$NON-NLS-1$
			JsonNode agenticStack = base.remove("agenticStack"); //$NON-NLS-1$
			JsonNode replyable = base.remove("replyable"); //$NON-NLS-1$
			AiMessage aiMessage = (AiMessage) OBJECT_MAPPER.treeToValue(base, ChatMessage.class);
			StudioAiMessage studioAiMessage = StudioAiMessage.from(aiMessage);
			studioAiMessage.setTimestamp(timestamp);
			// An absent field and an explicit JSON null both become null; any other value is read
			// as text.
			studioAiMessage.setAgentId(agentId == null || agentId.isNull() ? null : agentId.asText());
			studioAiMessage.setAgentName(agentName == null || agentName.isNull() ? null : agentName.asText());
			// The stack is set only when it is a JSON array, so ["a","b"] becomes the list a, b
			// and a missing or non-array value leaves what StudioAiMessage.from set.
			if (agenticStack != null && agenticStack.isArray()) {
				List<String> stack = new ArrayList<>();
				agenticStack.forEach(item -> stack.add(item.asText()));
				studioAiMessage.setAgenticStack(stack);
			}
			// An absent replyable field reads as false.
			studioAiMessage.setReplyable(replyable != null && replyable.asBoolean());
			return studioAiMessage;
		}
		// Any other type carrying a timestamp is read from the original node, timestamp included.
		return OBJECT_MAPPER.treeToValue(node, ChatMessage.class);
	}
}
