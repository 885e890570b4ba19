/*
 * Runs a streamed supervisor answer and presses stop from inside the task's partial-response
 * handler as soon as a streamed message holds "Count". It then checks that the user sees the abort
 * as an error, that the response is finished once, and that neither the stored chat nor the UI
 * updates hold text from after the abort. The assistant is disposed in a finally block.
 */
package org.talend.studio.ai.assistant.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.talend.studio.ai.assistant.AssistantITSupport;
import org.talend.studio.ai.assistant.AssistantITSupport.RecordingUi;
import org.talend.studio.ai.assistant.api.assistant.Assistants;
import org.talend.studio.ai.assistant.api.assistant.IAssistant;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.DefaultAssistantTask;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.ResponseModel;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;

/**
 * The user stops an answer while it streams.
 */
class AbortIT {

    @Test
    void abortStopsTheStreamedAnswerAndIsReported() throws Throwable {
        AssistantITSupport.gateway();
        // One-element array, so the anonymous task, which is built before the assistant, can reach
        // the assistant once it exists.
        IAssistant[] assistant = new IAssistant[1];
        RecordingUi ui = new RecordingUi();
        String id = UUID.randomUUID().toString();
        DefaultAssistantTask task = new DefaultAssistantTask(id, ui) {

            @Override
            public void handlePartialResponse(ResponseModel resp) {
                super.handlePartialResponse(resp);
                // The isAborted check stops later partial responses, which may still hold "Count",
                // from aborting again.
                if (resp.getMessage().toString().contains("Count") && !isAborted()) {
                    assistant[0].abort(); // the stop button, as soon as the first word of the answer came
                }
            }
        };
        assistant[0] = Assistants.get().createAssistant(id, AssistantITSupport.SUPERVISOR, task, null);
        try {
            AssistantITSupport.chat(assistant[0], ui, "Count with me: one two three four five six seven eight nine ten");

            assertTrue(ui.errors().contains("< User aborted >"), () -> "errors: " + ui.errors());
            // An aborted answer still ends with exactly one finishResponse.
            assertEquals(1, ui.calls("finishResponse").size());
            // the chat keeps the answer up to the abort, the rest of the stream is dropped
            AssistantRuntimeConfiguration config = (AssistantRuntimeConfiguration) assistant[0].getRuntimeConfig();
            // The displayed messages are written to JSON only so they can be searched as text.
            String chat = ExtensionUtils.objMapper.writeValueAsString(config.getChatMemoryProvider().getDisplayedMessages(config));
            // Text up to "Count " is kept, while "with me", which follows it, is not.
            assertTrue(chat.contains("Count ") && !chat.contains("with me"), chat);
            // No UI update carried that later text either.
            assertFalse(ui.updates().stream().anyMatch(t -> t.contains("with me")), () -> "updates: " + ui.updates());
        } finally {
            assistant[0].dispose();
        }
    }
}
