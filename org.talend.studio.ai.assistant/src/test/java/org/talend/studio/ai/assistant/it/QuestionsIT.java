/*
 * Sends batches of Question objects to AiAssistantService.processQuestions and then reads the
 * answer or error left on each one. The first test orders a question with no agent id, a greeter
 * question with its name, a greeter question missing the name, and one more greeter question, so
 * it can check that the batch stops at the failure. The second test sends text to the title
 * generator and chat compression agents and only checks that each answer contains the text it was
 * given.
 */
package org.talend.studio.ai.assistant.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.talend.studio.ai.assistant.AssistantITSupport;
import org.talend.studio.ai.assistant.AssistantITSupport.Question;
import org.talend.studio.ai.assistant.service.AiAssistantService;

/**
 * The host's batch of blocking questions through AiAssistantService.processQuestions (each one an assistant's
 * handleQuestion; a manual agent's with the question's parameters).
 */
class QuestionsIT {

    @Test
    void hostBatchAnswersBuiltinAndManualQuestionsAndStopsAtAnError() {
        AssistantITSupport.gateway();
        Question builtin = new Question(null, "q", null, () -> "built-in answer");
        Question manual = new Question(ITAssistantExtension.GREETER, null, Map.of("name", "Ann"), null);
        // Empty parameters leave the greeter without its name, so this question ends with a
        // "Missing argument: name" error.
        Question failing = new Question(ITAssistantExtension.GREETER, null, Map.of(), null);
        // Placed after the failing question, so once the batch stops this one keeps both a null
        // answer and a null error.
        Question notAsked = new Question(ITAssistantExtension.GREETER, null, Map.of("name", "Bob"), null);

        AiAssistantService.get().processQuestions(List.of(builtin, manual, failing, notAsked));

        assertEquals("built-in answer", builtin.answer);
        assertEquals("Hello Ann!", manual.answer);
        // The failure message prints the error, so a mismatch shows what came back.
        assertTrue(failing.error.toString().contains("Missing argument: name"), String.valueOf(failing.error));
        assertNull(notAsked.answer);
        assertNull(notAsked.error);
    }

    @Test
    void titleGeneratorAndChatCompressionAnswerThroughTheBatch() {
        AssistantITSupport.gateway();
        Question title = new Question("agent_titleGenerator", "A chat about joining two tables", null, null);
        Question compress = new Question("agent_chat_compress", "A long chat to compress", null, null);

        AiAssistantService.get().processQuestions(List.of(title, compress));

        assertNull(title.error);
        // String.valueOf turns a null answer into "null", so the assertion fails with a message
        // instead of throwing.
        assertTrue(String.valueOf(title.answer).contains("A chat about joining two tables"), String.valueOf(title.answer));
        assertNull(compress.error);
        assertTrue(String.valueOf(compress.answer).contains("A long chat to compress"), String.valueOf(compress.answer));
    }
}
