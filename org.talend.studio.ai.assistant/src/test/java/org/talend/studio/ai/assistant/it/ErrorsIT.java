/*
 * Makes the gateway fail one chat request with a chosen status and error code, runs a chat with
 * the global supervisor, and checks what the user is shown and how many requests reached the
 * gateway. The gateway's request counter is read before each case and compared afterwards, because
 * the counter is shared and keeps growing across tests, so only the difference is meaningful.
 */
package org.talend.studio.ai.assistant.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.talend.studio.ai.assistant.AssistantITSupport;
import org.talend.studio.ai.assistant.AssistantITSupport.LogCapture;
import org.talend.studio.ai.assistant.AssistantITSupport.RecordingUi;
import org.talend.studio.ai.assistant.i18n.Messages;
import org.talend.studio.ai.assistant.service.QlikLLMInfoProvider;

/**
 * Gateway errors in a chat with the global supervisor: the user messages, the token refresh and the retries.
 */
class ErrorsIT {

    private static RecordingUi chatAfter(int status, String code, String title, String detail) throws Throwable {
        // Arms exactly one failure, so a retry, if there is one, reaches the gateway normally.
        AssistantITSupport.gateway().failNext(1, status, code, title, detail);
        return AssistantITSupport.chat(AssistantITSupport.SUPERVISOR, "A question that fails");
    }

    private static void assertShown(RecordingUi ui, String messageKey) {
        // Looks up the localized text of the key and accepts any shown error that contains it, so
        // wording around the message does not fail the check.
        String expected = Messages.getString(messageKey);
        assertTrue(ui.errors().stream().anyMatch(e -> e.contains(expected)), () -> "errors shown: " + ui.errors());
    }

    @Test
    void platformRefusalsGiveTheirUserMessages() throws Throwable {
        int before = AssistantITSupport.gateway().getChatRequestCount();
        // Each refusal is a separate chat, and each one adds exactly one request to the counter.
        assertShown(chatAfter(429, "AI_PLATFORM_015", "Too many requests", "Rate limit reached"),
                "AbsAssistantTask.tooManyRequests");
        assertShown(chatAfter(403, "AI_PLATFORM_011", "Forbidden", "Message rejected as a security issue in a user message"),
                "AbsAssistantTask.promptInjection");
        assertShown(chatAfter(403, "AI_PLATFORM_025", "Request validation failed",
                "Model 'gone' is not available. Model must be one of [stub-model]"), "AbsAssistantTask.modelNotFound");
        // none of them is retried
        assertEquals(before + 3, AssistantITSupport.gateway().getChatRequestCount());
    }

    @Test
    void transientErrorIsRetriedOnceAndAnswered() throws Throwable {
        int before = AssistantITSupport.gateway().getChatRequestCount();
        RecordingUi ui = chatAfter(503, null, "Service Unavailable", "Try again later");

        // No error reaches the user: the first request fails with 503, and the retry, no longer
        // armed to fail, is answered.
        assertEquals(List.of(), ui.errors());
        assertTrue(ui.updates().stream().anyMatch(t -> t.contains("A question that fails")), () -> "updates: " + ui.updates());
        // Two requests: the failed one and its single retry.
        assertEquals(before + 2, AssistantITSupport.gateway().getChatRequestCount());
    }

    /**
     * The local project's token (qlik.llmgateway.token) is no SSO token: the refresh finds nothing to renew, so the
     * question is not sent again and the user is asked to sign in again.
     */
    @Test
    void expiredLocalTokenIsNotRetriedAndAsksToSignInAgain() throws Throwable {
        int before = AssistantITSupport.gateway().getChatRequestCount();
        try (LogCapture log = AssistantITSupport.captureLog()) {
            // The expired token is set only while this chat runs.
            RecordingUi ui = AssistantITSupport.withProperty(QlikLLMInfoProvider.QLIK_LLMGATEWAY_TOKEN, "expired-token",
                    () -> AssistantITSupport.chat(AssistantITSupport.SUPERVISOR, "A question with an expired token"));

            assertShown(ui, "AbsAssistantTask.tokenExpired");
            // Only the first request is counted: the refresh finds nothing to renew, so nothing is
            // resent, and no retry is logged.
            assertEquals(before + 1, AssistantITSupport.gateway().getChatRequestCount());
            assertEquals(1, log.containing("No SSO token available to refresh").size());
            assertEquals(List.of(), log.containing("Retrying failed AI invocation"));
        }
    }
}
