/*
 * Creates a supervisor assistant, takes a snapshot of the events recorded by EditorITExtension's
 * listener, disposes the assistant, and checks that one instance was reported as created once and
 * then disposed.
 */
package org.talend.studio.ai.assistant.it;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.talend.studio.ai.assistant.AssistantITSupport;
import org.talend.studio.ai.assistant.AssistantITSupport.RecordingUi;
import org.talend.studio.ai.assistant.api.assistant.IAssistant;

/**
 * An extension's agent listener hears of its agent's executor being built with the supervisor and disposed with it.
 */
class AgentListenerIT {

    @Test
    void listenerHearsTheAgentCreatedThenDisposed() throws Throwable {
        // LISTENED is static, so events from earlier tests are cleared first.
        EditorITExtension.LISTENED.clear();
        IAssistant assistant = AssistantITSupport.createAssistant(AssistantITSupport.SUPERVISOR, new RecordingUi());
        // Copied before dispose, because disposing adds to the live list.
        List<String> created = List.copyOf(EditorITExtension.LISTENED);
        assistant.dispose();

        assertEquals(1, created.size());
        // The part after "created " names the instance, which starts with EditorITExtension.EDITOR
        // and a space.
        String instance = created.get(0).substring("created ".length());
        assertEquals(EditorITExtension.EDITOR, instance.substring(0, instance.indexOf(' ')));
        // Both events name the same instance, in this order.
        assertEquals(List.of("created " + instance, "disposed " + instance), EditorITExtension.LISTENED);
    }
}
