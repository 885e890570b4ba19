/*
 * Checks that StudioJacksonChatMessageJsonCodec writes a mixed list of chat messages to JSON and
 * reads it back. Studio subclasses keep their type and their extra fields, and plain langchain4j
 * messages keep their own type.
 */
package org.talend.studio.ai.assistant.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.talend.studio.ai.assistant.llm.StudioAiMessage;
import org.talend.studio.ai.assistant.llm.StudioUserMessage;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.TextContent;
import dev.langchain4j.data.message.UserMessage;

class StudioJacksonChatMessageJsonCodecTest {

    @Test
    void studioMessagesComeBackWithTheirFields() {
        // The builders' results are cast because build returns a wider type.
        StudioUserMessage user = (StudioUserMessage) new StudioUserMessage.Builder().timestamp(42).name("me")
                .contents(List.of(TextContent.from("hi"))).build();
        StudioAiMessage ai = (StudioAiMessage) new StudioAiMessage.Builder().timestamp(43).text("hello").build();
        // These fields are set through setters after building, and they must still be written out.
        ai.setAgentId("agent_a");
        ai.setAgentName("Agent A");
        ai.setAgenticStack(List.of("supervisor_s", "agent_a"));
        ai.setReplyable(true);
        // Studio and plain messages alternate, so each kind is read back next to the other.
        List<ChatMessage> messages = List.of(user, UserMessage.from("plain"), ai, AiMessage.from("plain ai"));

        StudioJacksonChatMessageJsonCodec codec = new StudioJacksonChatMessageJsonCodec();
        List<ChatMessage> restored = codec.messagesFromJson(codec.messagesToJson(messages));

        // Equality of the whole list first, then each field one by one.
        assertEquals(messages, restored);
        // 42 is the timestamp given to the user message's builder.
        assertEquals(42, assertInstanceOf(StudioUserMessage.class, restored.get(0)).getTimestamp());
        StudioAiMessage restoredAi = assertInstanceOf(StudioAiMessage.class, restored.get(2));
        assertEquals(43, restoredAi.getTimestamp());
        assertEquals("agent_a", restoredAi.getAgentId());
        assertEquals("Agent A", restoredAi.getAgentName());
        assertEquals(List.of("supervisor_s", "agent_a"), restoredAi.getAgenticStack());
        assertTrue(restoredAi.isReplyable());
        // messages written by langchain4j itself stay plain
        assertSame(UserMessage.class, restored.get(1).getClass());
        // The same holds for the plain AI message.
        assertSame(AiMessage.class, restored.get(3).getClass());
    }
}
