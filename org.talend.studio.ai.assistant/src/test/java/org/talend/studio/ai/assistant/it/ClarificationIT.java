/*
 * Drives a clarification round trip over two chat turns on one assistant. The first message asks
 * for the askUserForClarification tool with a JSON clarification, and the test checks that the UI
 * is asked before the response finishes and receives the question. The second message carries the
 * answers in the page's format plus a plan for the greeter agent, which must then succeed without
 * a second question.
 */
package org.talend.studio.ai.assistant.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.talend.studio.ai.assistant.AssistantITSupport;
import org.talend.studio.ai.assistant.AssistantITSupport.RecordingUi;
import org.talend.studio.ai.assistant.api.assistant.IAssistant;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.ResponseModel.CallStatus;
import org.talend.studio.ai.assistant.extension.model.Clarification;

/**
 * A question back to the user: the planner's askUserForClarification tool, the page's form, and the answers sent as
 * the next chat message.
 */
class ClarificationIT {

    @Test
    void questionsReachThePageAndTheAnswersContinueThePlan() throws Throwable {
        RecordingUi ui = new RecordingUi();
        IAssistant assistant = AssistantITSupport.createAssistant(AssistantITSupport.SUPERVISOR, ui);
        try {
            // The text names the tool after "call" and passes its arguments as JSON.
            AssistantITSupport.chat(assistant, ui, "call askUserForClarification {\"clarification\": {\"overallDescription\": "
                    + "\"Greeting\", \"questions\": [{\"text\": \"Whom shall I greet?\", \"options\": [\"Ann\", \"Bob\"]}]}}");
            // Only these two kinds of UI call are kept, so their order relative to each other can
            // be compared.
            List<String> order = ui.calls().stream().map(RecordingUi.Call::method)
                    .filter(m -> m.equals("askUserForClarification") || m.equals("finishResponse")).toList();
            assertEquals(List.of("askUserForClarification", "finishResponse"), order);
            // The tool's result, as the planner sees it, is reported to the UI.
            assertTrue(ui.updates().contains("Result of HumanInLoopTools__askUserForClarification: sent to user"));
            // The argument the UI received is the Clarification read from the JSON.
            Clarification asked = (Clarification) ui.calls("askUserForClarification").get(0).arg();
            assertEquals("Whom shall I greet?", asked.getQuestions().get(0).getText());

            // the answer as the page sends it back, with the plan the gateway is asked to make of it
            AssistantITSupport.chat(assistant, ui, """
                    Answer for Previous Clarifications:

                    <AnswerForClarification>
                    <question>Whom shall I greet?</question>
                    <answers><answer>Ann</answer>
                    </answers>
                    </AnswerForClarification>
                    call makePlan {"plan": {"agentTasks": [{"agentName": "manual_it_greeter", "arguments": [{"paramName": "name", "paramValue": "Ann"}]}]}}
                    """);
            // The greeter agent named in the plan appears in the tree with a succeeded status.
            assertTrue(ui.finished().getAgenticTree().getAgentNodes().stream().anyMatch(n -> ITAssistantExtension.GREETER
                    .equals(n.getAgentId()) && n.getStatus() == CallStatus.succeed), () -> "tree: " + ui.calls());
            // Still only the one question from the first turn; the answers did not lead to
            // another.
            assertEquals(1, ui.calls("askUserForClarification").size());
        } finally {
            assistant.dispose();
        }
    }
}
