/*
 * Two runs through the global supervisor. In the first, a plan names the greeter with the name
 * "World", and the greeter's text must come back unchanged as the assistant's answer. In the
 * second, the plan is empty but asks for control back, and the run must still finish within a
 * bounded number of gateway chat requests.
 */
package org.talend.studio.ai.assistant.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.talend.studio.ai.assistant.AssistantITSupport;
import org.talend.studio.ai.assistant.api.assistant.IAssistant;

/**
 * The global supervisor plans with its makePlan tool and delegates to the agent named in the plan.
 */
class SupervisorPlanIT {

    @Test
    void plannedAgentRunsAndItsAnswerComesBack() throws Throwable {
        IAssistant assistant = AssistantITSupport.createAssistant(AssistantITSupport.SUPERVISOR, new AssistantITSupport.RecordingUi());
        try {
            // The question is itself the planning instruction: "call makePlan" followed by the
            // plan JSON.
            String answer = assistant.handleQuestion("call makePlan {\"plan\": {\"agentTasks\": [{\"agentName\": \""
                    + ITAssistantExtension.GREETER + "\", \"arguments\": [{\"paramName\": \"name\", \"paramValue\": \"World\"}]}]}}");

            assertEquals("Hello World!", answer);
        } finally {
            assistant.dispose();
        }
    }

    @Test
    void aReplanWithNoTasksEndsTheRunEvenWhenItAsksForControlBack() throws Throwable {
        AssistantITSupport.RecordingUi ui = new AssistantITSupport.RecordingUi();
        IAssistant assistant = AssistantITSupport.createAssistant(AssistantITSupport.SUPERVISOR, ui);
        // Counts the chat requests made before this run, so only this run's requests are measured.
        int before = AssistantITSupport.gateway().getChatRequestCount();
        try {
            // expectFinish comes before handleChat and awaitFinish after it, so the wait covers
            // the whole run.
            ui.expectFinish();
            assistant.checkRuntimeConfiguration();
            // the focus goes into every planner message, so every plan is empty and asks for control back
            assistant.handleChat("call makePlan {\"plan\": {\"agentTasks\": [], \"returnControl\": true}}", "go");
            ui.awaitFinish();

            int requests = AssistantITSupport.gateway().getChatRequestCount() - before;
            // At most six requests: an empty plan must end the run even though returnControl is
            // true, instead of planning again and again.
            assertTrue(requests <= 6, requests + " requests");
        } finally {
            assistant.dispose();
        }
    }
}
