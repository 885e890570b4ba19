package org.talend.studio.ai.assistant.llm;

import dev.langchain4j.agentic.agent.AgentInvocationException;
import dev.langchain4j.agentic.agent.ErrorContext;
import dev.langchain4j.agentic.agent.ErrorRecoveryResult;

import java.util.function.Function;

import org.talend.commons.exception.CommonExceptionHandler;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;

/**
 * Decides how an agentic run recovers from an agent failure, based on the
 * error kind reported by {@link AgenticErrorInspector}.
 */
public class AgenticErrorHandler implements Function<ErrorContext, ErrorRecoveryResult> {

	/**
	 * Suffix appended to the agent name to count token-refresh retries,
	 * kept separate from agent retries (which use the bare agent name).
	 */
	private static final String TOKEN_RETRY_KEY_SUFFIX = "#token";

	/**
	 * May be null. Then token renewal and retries are skipped and every failure ends fatal.
	 */
	AssistantRuntimeConfiguration runtimeConfiguration;

	public AgenticErrorHandler(AssistantRuntimeConfiguration runtimeConfiguration) {
		this.runtimeConfiguration = runtimeConfiguration;
	}

	/**
	 * The prefix must stay identical to the one isBlockedNotice tests with startsWith.
	 */
	public static String markBlocked(Object notice) {
		return "[[AGENTIC_BLOCKED]]\n" + notice;
	}

	/**
	 * On an expired access token: refresh it (at most once), then retry
	 * once. If the refresh fails, or the retry fails again, the run stops
	 * with a fatal notice. The counter is separate from agent retries.
	 */
	private ErrorRecoveryResult handleExpiredToken(
			ErrorContext errorContext, String agentName, AgenticErrorInspector.AgenticErrorInfo info) {
		// With no configuration there is nothing to renew and no counter, so the run stops.
		if (runtimeConfiguration == null) {
			return fatal(agentName, info);
		}
		// The callback reports false when the gateway refresh fails. The streaming model is only
		// rebuilt after a successful refresh.
		boolean refreshed = runtimeConfiguration.refreshAccessTokenOnce(() -> {
			if (!LlmGatewayTokenRefresher.refresh()) {
				return false;
			}
			// Propagate the fresh key to the streaming model so later streamed
			// calls in this run authenticate too.
			runtimeConfiguration.refreshStreamingChatModel();
			return true;
		});
		if (!refreshed) {
			CommonExceptionHandler.error("Agent '" + agentName
					+ "' failed on an expired access token that could not be renewed: " + info.message());
			return fatal(agentName, info);
		}
		// The counter key is agentName + "#token" per memory id. The first failure after renewal
		// retries and the second ends fatal, so each agent gets one token retry per scope.
		if (!isFirstTokenRetry(errorContext, agentName)) {
			// The retry still failed after the renewal: stop instead of
			// retrying again.
			CommonExceptionHandler
					.error("Agent '" + agentName + "' still failing on an expired access token after it was renewed: "
							+ info.message());
			return fatal(agentName, info);
		}
		CommonExceptionHandler.log("Access token expired, renewed it and retrying agent '" + agentName + "'.");
		return ErrorRecoveryResult.retry();
	}

	private boolean isFirstTokenRetry(ErrorContext errorContext, String agentName) {
		// A missing scope passes a null memory id, so scope-less failures for the same agent share
		// one counter.
		Object memoryId = errorContext.agenticScope() == null ? null : errorContext.agenticScope().memoryId();
		String key = agentName + TOKEN_RETRY_KEY_SUFFIX;
		// "<= 1" admits only the first attempt number.
		return runtimeConfiguration.nextRetryAttempt(memoryId, key) <= 1;
	}

	/**
	 * Retry up to {@code maxRetries} times, sleeping before each attempt.
	 * True means the agent should be retried.
	 */
	private boolean shouldRetry(
			ErrorContext errorContext, String agentName, AgenticErrorInspector.AgenticErrorInfo info) {
		int maxRetries = AgenticRetryPolicy.maxRetries();
		// A zero or negative maxRetries turns retries off.
		if (maxRetries <= 0 || runtimeConfiguration == null) {
			return false;
		}
		Object memoryId = errorContext.agenticScope() == null ? null : errorContext.agenticScope().memoryId();
		// The key is the bare agent name, kept apart from the "#token" counter. With maxRetries 3,
		// attempts 1 to 3 sleep and retry, and attempt 4 gives up.
		int attempt = runtimeConfiguration.nextRetryAttempt(memoryId, agentName);
		if (attempt > maxRetries) {
			CommonExceptionHandler.log("Agent '" + agentName + "' still failing after " + maxRetries
					+ " retries, giving up. Cause: " + info.message());
			return false;
		}
		// A false return from the sleep also means no retry, and the caller then ends fatal.
		return AgenticRetryPolicy.sleepBeforeRetry(attempt);
	}

	/** Log the failure and stop the agentic run with a fatal notice as the agent's result. */
	private ErrorRecoveryResult fatal(String agentName, AgenticErrorInspector.AgenticErrorInfo info) {
		CommonExceptionHandler.error("Agentic run stopped, agent '" + agentName
				+ "' failed unrecoverably: " + info.message());
		return ErrorRecoveryResult.result(AgenticErrorMemoryWriter.fatalNotice(agentName, info));
	}

	/**
	 * True when a recorded agent answer is a fatal error notice, not a
	 * genuine reply.
	 */
	public static boolean isFatalNotice(Object agentAnswer) {
		// Only a leading marker counts here, while the token, rate-limit and model checks accept
		// the marker anywhere in the text. Non-String answers are always false.
		return agentAnswer instanceof String answer && answer.startsWith("[[AGENTIC_FATAL]]\n");
	}

	/**
	 * True when a recorded agent answer contains a token-expired notice.
	 */
	public static boolean isTokenExpiredNotice(Object answer) {
		return answer instanceof String text && text.contains("[[AGENTIC_TOKEN_EXPIRED]]\n");
	}

	/**
	 * True when a recorded agent answer contains a rate-limited notice.
	 */
	public static boolean isRateLimitedNotice(Object agentAnswer) {
		return agentAnswer instanceof String answer && answer.contains("[[AGENTIC_RATE_LIMITED]]\n");
	}

	/**
	 * True when a recorded agent answer contains a model-not-found notice.
	 */
	public static boolean isModelNotFound(Object agentAnswer) {
		return agentAnswer instanceof String answer && answer.contains("[[AGENTIC_CONFIG_ISSUE_MODEL_NOT_FOUND]]\n");
	}

	@Override
	public ErrorRecoveryResult apply(ErrorContext errorContext) {
		AgentInvocationException exception = errorContext.exception();
		String agentName = errorContext.agentName();
		AgenticErrorInspector.AgenticErrorInfo info = AgenticErrorInspector.inspect(exception);
		// Only TOKEN_EXPIRED and RETRIABLE can retry. PROMPT_INJECTION returns a blocked notice as
		// the agent's result instead of the fatal notice. Every other kind, including any added
		// later through default, is fatal.
		switch (info.kind()) {
		case ABORTED:
			return fatal(agentName, info);
		case PROMPT_INJECTION:
			CommonExceptionHandler.log("Agent '" + agentName
					+ "' was blocked by the security scanner; the offending message has been neutralized. Detail: "
					+ info.detail());
			return ErrorRecoveryResult.result(AgenticErrorMemoryWriter.promptInjectionNotice(agentName, info));
		case TOKEN_EXPIRED:
			return handleExpiredToken(errorContext, agentName, info);
		// Rate limiting is not retried here, and the run stops at once.
		case RATE_LIMITED:
			return fatal(agentName, info);
		case RETRIABLE:
			if (shouldRetry(errorContext, agentName, info)) {
				return ErrorRecoveryResult.retry();
			}
			return fatal(agentName, info);
		case MODEL_NOT_FOUND:
		default:
			return fatal(agentName, info);
		}
	}

	/**
	 * True when a recorded agent answer is a blocked notice (neutralized input).
	 */
	public static boolean isBlockedNotice(Object agentAnswer) {
		// Uses startsWith, so the marker must lead the text exactly as markBlocked writes it.
		return agentAnswer instanceof String answer && answer.startsWith("[[AGENTIC_BLOCKED]]\n");
	}
}
