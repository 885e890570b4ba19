package org.talend.studio.ai.assistant.service;

import dev.langchain4j.data.message.ChatMessageJsonCodec;
import dev.langchain4j.spi.data.message.ChatMessageJsonCodecFactory;

import org.talend.studio.ai.assistant.history.StudioJacksonChatMessageJsonCodec;

/**
 * Overrides LangChain4j's default chat message JSON codec factory with the Studio-friendly codec implementation.
 */
public class StudioChatMessageJsonCodecFactory implements ChatMessageJsonCodecFactory {

    @Override
    public ChatMessageJsonCodec create() {
        // Each call returns a fresh codec instance, so no codec state is shared between callers of
        // this factory.
        return new StudioJacksonChatMessageJsonCodec();
    }
}
