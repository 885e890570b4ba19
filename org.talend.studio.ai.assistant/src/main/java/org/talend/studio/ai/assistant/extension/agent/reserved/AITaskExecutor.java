/*
 * Runs an AI task callable and retries it after failures. An expired-token failure leads to one
 * token refresh and exactly one more call. Any other failure is logged with its HTTP status, when
 * one can be read, and is then retried under AgenticRetryPolicy for as long as
 * AgenticErrorInspector marks each failure as retriable. The silent flag only decides whether a
 * login-failed event is fired when the token cannot be renewed or is rejected again. The runnable
 * overload wraps its body as a callable returning null, so both entry points share one path.
 */
package org.talend.studio.ai.assistant.extension.agent.reserved;

import org.talend.commons.exception.CommonExceptionHandler;
import org.talend.studio.ai.assistant.llm.AgenticErrorInspector;
import org.talend.studio.ai.assistant.llm.AgenticRetryPolicy;
import org.talend.studio.ai.assistant.llm.LlmGatewayTokenRefresher;
import org.talend.studio.ai.assistant.util.CommonUtils;
import org.talend.studio.ai.assistant.view.LLMGatewayLoginEventListener;

public class AITaskExecutor {

    private boolean silent = false;

    public AITaskExecutor(boolean silent) {
        this.silent = silent;
    }

    /**
     * The first call is never counted as a retry. When every attempt fails, the caller receives
     * the original Throwable, not a wrapper.
     */
    public <T> T executeWithRetry(CallableWithThrowable<T> callable) throws Throwable {
        try {
            return callable.call();
        } catch (Throwable e) {
            // The expired-token check comes first, so a token failure never goes through the
            // transient retry loop, even if the inspector would call it retriable.
            if (LlmGatewayTokenRefresher.isExpiredToken(e)) {
                return retryWithRenewedToken(callable, e);
            }
            logHttpError(e, "during AI task execution");
            return retryTransientFailure(callable, e);
        }
    }

    private <T> T retryWithRenewedToken(CallableWithThrowable<T> callable, Throwable failure) throws Throwable {
        CommonExceptionHandler
                .log("Access token expired (HTTP " + httpStatusCode(failure) + ") — refreshing token and retrying. Cause: " //$NON-NLS-1$
                        + failure.getMessage());
        // If the refresh fails, the session is reported and the original failure is rethrown
        // without calling the task again.
        if (!LlmGatewayTokenRefresher.refresh()) {
            reportExpiredSession(failure, "could not be renewed"); //$NON-NLS-1$
            logHttpError(failure, "during AI task execution"); //$NON-NLS-1$
            throw failure;
        }
        try {
            return callable.call();
        } catch (Throwable retryFailure) {
            // The call after a refresh is made only once. A second expired-token failure is
            // reported and rethrown, not refreshed again, so the code cannot loop on refreshes.
            if (LlmGatewayTokenRefresher.isExpiredToken(retryFailure)) {
                reportExpiredSession(retryFailure, "is still rejected after it was renewed"); //$NON-NLS-1$
            }
            logHttpError(retryFailure, "after token refresh");
            throw retryFailure;
        }
    }

    /**
     * Logs the reason every time. The login-failed event that lets the UI react to the broken
     * session is fired only when not silent.
     */
    private void reportExpiredSession(Throwable failure, String reason) {
        CommonExceptionHandler
                .log("Access token " + reason + " (HTTP " + httpStatusCode(failure) + "). Cause: " + failure.getMessage()); //$NON-NLS-1$
        if (isSilent()) {
            return;
        }
        CommonExceptionHandler.log("Firing login failed event due to token expiration.");
        LLMGatewayLoginEventListener.fireLoginFailedEvent(failure);
    }

    private <T> T retryTransientFailure(CallableWithThrowable<T> callable, Throwable firstFailure) throws Throwable {
        int maxRetries = AgenticRetryPolicy.maxRetries();
        // A limit of zero or less, or a first failure the inspector rejects, means the first
        // failure is rethrown with no sleep and no extra call.
        if (maxRetries <= 0 || !AgenticErrorInspector.inspect(firstFailure).isRetriable()) {
            throw firstFailure;
        }

        Throwable lastFailure = firstFailure;
        // With a limit of 3, the task runs at most 4 times: the first call plus attempts 1, 2 and
        // 3, each after its own sleep.
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            // When sleepBeforeRetry returns false, the loop stops and rethrows the most recent
            // failure, not the first one.
            if (!AgenticRetryPolicy.sleepBeforeRetry(attempt)) {
                throw lastFailure;
            }
            try {
                return callable.call();
            } catch (Throwable retryFailure) {
                lastFailure = retryFailure;
                logHttpError(retryFailure, "on retry " + attempt);
                // A non-retriable failure in the middle of the loop ends retrying at once, even if
                // attempts remain.
                if (!AgenticErrorInspector.inspect(retryFailure).isRetriable()) {
                    throw retryFailure;
                }
            }
        }

        CommonExceptionHandler
                .error("AI task still failing after " + maxRetries + " retries, giving up. Cause: " + lastFailure.getMessage()); //$NON-NLS-1$
        throw lastFailure;
    }

    private void logHttpError(Throwable e, String when) {
        int statusCode = httpStatusCode(e);
        // A status of -1 from httpStatusCode means no HTTP code was found, so failures that are
        // not HTTP errors are not logged here.
        if (statusCode > 0) {
            CommonExceptionHandler.error("HTTP " + statusCode + " error " + when + ": " + e.getMessage());
        }
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void executeWithRetry(RunnableWithThrowable runnable) throws Throwable {
        executeWithRetry(() -> {
            runnable.run();
            return null;
        });
    }

    @FunctionalInterface
    public interface CallableWithThrowable<T> {
        T call() throws Throwable;
    }

    @FunctionalInterface
    public interface RunnableWithThrowable {
        void run() throws Throwable;
    }

    /**
     * Falls back to -1 when no status code can be read from the Throwable, which is why callers
     * test for values above zero.
     */
    private int httpStatusCode(Throwable e) {
        return CommonUtils.httpStatusCodeOf(e).orElse(-1);
    }

}
