package org.talend.studio.ai.assistant.llm;

import java.util.concurrent.ThreadLocalRandom;

import org.talend.commons.exception.CommonExceptionHandler;
import org.talend.studio.ai.assistant.AiAssistantConst;

/**
 * Bounded retry for agentic-task failures that are worth another attempt (see {@link AgenticErrorInspector.Kind#RETRIABLE}).
 */
public final class AgenticRetryPolicy {
    /** Back-off window bounds for a retry, jittered by {@link #backoffMillis}. */
    private static final long BASE_DELAY_MS = 1000L;
    private static final long MAX_DELAY_MS = 15000L;

    private AgenticRetryPolicy() {
    }

    /** Number of retries allowed. User-configurable via the AI Assistant preferences. */
    public static int maxRetries() {
        return AiAssistantConst.AiOptions.getAgenticMaxRetries();
    }

    /**
     * Jittered exponential back-off for {@code attempt} (1-based: {@code attempt == 1} is the wait before the first retry).
     * Uniform in [window/2, window] with the window doubling per attempt up to {@link #MAX_DELAY_MS}, so concurrent agents that
     * failed together do not retry in lockstep.
     */
    public static long backoffMillis(int attempt) {
        // An attempt of zero or below is treated as the first one.
        int safeAttempt = Math.max(1, attempt);
        long window = BASE_DELAY_MS;
        // Doubling stops once the cap is reached, so a large attempt cannot overflow. Windows:
        // 1000, 2000, 4000, 8000, then 15000 from attempt 5 on.
        for (int i = 1; i < safeAttempt && window < MAX_DELAY_MS; i++) {
            window *= 2;
        }
        window = Math.min(window, MAX_DELAY_MS);
        // The bound is exclusive, so the +1 lets the full window be chosen. Example: attempt 3 has
        // window 4000 and waits 2000 to 4000 ms.
        long jitter = ThreadLocalRandom.current().nextLong(window / 2 + 1);
        return window / 2 + jitter;
    }

    /**
     * Sleeps for the jittered back-off window before retry {@code attempt} ({@code 1}-based).
     *
     * @return {@code false} when the sleep was interrupted (the interrupt flag is restored).
     */
    public static boolean sleepBeforeRetry(int attempt) {
        long waitMillis = backoffMillis(attempt);
        CommonExceptionHandler.log(
                "Retrying failed AI invocation, attempt " + attempt + " of " + maxRetries() + " in " + waitMillis + "ms.");
        try {
            Thread.sleep(waitMillis);
            return true;
        } catch (InterruptedException interrupted) {
            // Restores the flag that catching InterruptedException cleared, so callers can still
            // see the interrupt.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
