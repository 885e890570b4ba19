package org.talend.studio.ai.assistant.it;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
            String answer = assistant.handleQuestion("call makePlan {\"plan\": {\"agentTasks\": [{\"agentName\": \""
                    + ITAssistantExtension.GREETER + "\", \"arguments\": [{\"paramName\": \"name\", \"paramValue\": \"World\"}]}]}}");

            assertEquals("Hello World!", answer);
        } finally {
            assistant.dispose();
        }
    }
}
