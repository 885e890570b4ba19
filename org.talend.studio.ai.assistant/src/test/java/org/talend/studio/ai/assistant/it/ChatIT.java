/*
 * Sends one chat message to the supervisor through the test support. It then checks that the text
 * was streamed to the UI, and that the final response has no error and a finished agentic tree
 * holding a supervisor node.
 */
package org.talend.studio.ai.assistant.it;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.talend.studio.ai.assistant.AssistantITSupport;
import org.talend.studio.ai.assistant.AssistantITSupport.RecordingUi;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.ResponseModel;

/**
 * Chat with the global supervisor, as the chat view does it.
 */
class ChatIT {

    @Test
    void plannerTextIsStreamedThenFinishedWithTheAgenticTree() throws Throwable {
        RecordingUi ui = AssistantITSupport.chat(AssistantITSupport.SUPERVISOR, "Hello from the chat test");

        // The input text turns up in a streamed update; on failure the message lists every UI
        // call.
        assertTrue(ui.updates().stream().anyMatch(t -> t.contains("Hello from the chat test")), () -> "updates: " + ui.calls());
        ResponseModel finished = ui.finished();
        assertFalse(finished.isHasError(), () -> "error: " + finished.getErrorMsg());
        assertTrue(finished.getAgenticTree().isDone());
        // At least one node of the tree is the supervisor itself.
        assertTrue(finished.getAgenticTree().getAgentNodes().stream()
                .anyMatch(n -> AssistantITSupport.SUPERVISOR.equals(n.getAgentId())), () -> "tree: " + finished.getAgenticTree().getAgentNodes());
    }
}
