/*
 * Runs two chats whose plan sends the editor agent a job label, then inspects what the recording
 * UI was given. Each chat adds a new job connection to EditorITExtension.CONNECTIONS, and the test
 * takes the latest one together with the session passed to the most recent showModificationDetails
 * call. The first session is kept and the second undone. Each connection's event log must show
 * apply, then that decision, then dispose, in that order.
 */
package org.talend.studio.ai.assistant.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.talend.studio.ai.assistant.AssistantITSupport;
import org.talend.studio.ai.assistant.AssistantITSupport.RecordingUi;
import org.talend.studio.ai.assistant.api.assistant.IAssistant;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.modification.AssistantTaskSession;
import org.talend.studio.ai.assistant.it.EditorITExtension.JobConnection;

/**
 * The review of what an extension's agent changed through its model connection: applied at the end of the answer,
 * shown to the page, then kept or undone.
 */
class ModificationReviewIT {

    /**
     * Chat message template: a makePlan call with one task for the editor agent, whose label
     * argument is filled in by formatted, for example "job_a".
     */
    private static final String PLAN = "call makePlan {\"plan\": {\"agentTasks\": [{\"agentName\": \"" + EditorITExtension.EDITOR
            + "\", \"arguments\": [{\"paramName\": \"label\", \"paramValue\": \"%s\"}]}]}}";

    /**
     * Takes the argument of the most recent showModificationDetails call, so after the second chat
     * it returns the second session rather than the first; with no call recorded, get(-1) throws.
     */
    private static AssistantTaskSession reviewed(RecordingUi ui) {
        List<RecordingUi.Call> shown = ui.calls("showModificationDetails");
        return (AssistantTaskSession) shown.get(shown.size() - 1).arg();
    }

    @Test
    void changesAreAppliedShownThenKeptOrUndone() throws Throwable {
        RecordingUi ui = new RecordingUi();
        IAssistant assistant = AssistantITSupport.createAssistant(AssistantITSupport.SUPERVISOR, ui);
        try {
            AssistantITSupport.chat(assistant, ui, PLAN.formatted("job_a"));
            // The connection opened by this chat is the last one added to the shared list.
            JobConnection first = EditorITExtension.CONNECTIONS.get(EditorITExtension.CONNECTIONS.size() - 1);
            AssistantTaskSession session = reviewed(ui);
            assertEquals(List.of("apply"), first.events);
            // The review holds exactly one summary, for job_a typed PROCESS, with the label from
            // the plan's argument.
            assertEquals(Map.of("summaries", List.of(Map.of("type", "PROCESS", "id", "job_a", "label", "job_a", "summary",
                    "renamed job_a"))), session.getModificationPreview().buildReview());
            // Keeping ends the session: the connection logs keep then dispose, and the session
            // stops being valid.
            session.keep();
            assertEquals(List.of("apply", "keep", "dispose"), first.events);
            assertFalse(session.isValid());

            AssistantITSupport.chat(assistant, ui, PLAN.formatted("job_b"));
            JobConnection second = EditorITExtension.CONNECTIONS.get(EditorITExtension.CONNECTIONS.size() - 1);
            // The second session returns the very connection the extension created, looked up by
            // its type and the job id.
            assertSame(second, reviewed(ui).getModelConnection(second.getType(), "job_b"));
            reviewed(ui).undo();
            assertEquals(List.of("apply", "undo", "dispose"), second.events);
            // One details view per chat, so two in total.
            assertEquals(2, ui.calls("showModificationDetails").size());
        } finally {
            assistant.dispose();
        }
    }
}
