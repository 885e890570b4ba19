package org.talend.studio.ai.assistant.llm;

import com.fasterxml.jackson.databind.JsonNode;

import dev.langchain4j.exception.HttpException;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.AbortTaskError;
import org.talend.studio.ai.assistant.extension.util.AssistantErrorCode;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;
import org.talend.studio.ai.assistant.util.CommonUtils;

/**
 * Classifies an agentic-task failure. Pure functions over a {@link Throwable}: no memory, no UI, no config.
 *
 * <p>
 * Only {@link Kind#RETRIABLE} failures are reported as retriable. {@link Kind#PROMPT_INJECTION} is handled by
 * {@link AgenticErrorMemoryWriter}.
 */
public final class AgenticErrorInspector {
    /** Platform security scanner refused a message that reads like a prompt-injection attempt. */
    public static final String CODE_SECURITY_ISSUE = "AI_PLATFORM_011";
    /**
     * Matched against the body's "code" field, so a throttle reported under a status other than
     * 429 still classifies as RATE_LIMITED.
     */
    public static final String CODE_RATE_LIMITED = "AI_PLATFORM_015";
    /**
     * This code alone does not mean MODEL_NOT_FOUND: the detail must also carry the
     * model-not-available phrase, otherwise the error falls through.
     */
    public static final String CODE_REQUEST_VALIDATION_FAILED = "AI_PLATFORM_025";

    private static final String TITLE_TOO_MANY_REQUESTS = "Too many requests";
    private static final int HTTP_TOO_MANY_REQUESTS = 429;

    /** Who sent the message the security scanner rejected. */
    public enum OffendingRole {
        USER,
        ASSISTANT,
        TOOL,
        SYSTEM,
        UNKNOWN
    }

    public enum Kind {
        /** An {@link AbortTaskError} was found in the cause chain. */
        ABORTED,
        /** Platform rejected a message as a prompt-injection attempt (403 + SECURITY_ISSUE). */
        PROMPT_INJECTION,
        /** Any other 403. Not fixable by retrying. */
        PLATFORM_FORBIDDEN,
        /** 401. Not fixable by retrying the agent call. */
        TOKEN_EXPIRED,
        /** 429, or a body carrying the rate-limited code, status or title. Fatal. */
        RATE_LIMITED,
        /**
         * The configured model is not available for the provider. This is a configuration issue: the user must pick another
         * model in AI Assistant preferences.
         */
        MODEL_NOT_FOUND,
        /** Anything else. */
        RETRIABLE;
    }

    /**
     * @param httpStatus  HTTP status code of the failing call, {@code -1} when none could be found in the chain.
     * @param platformCode the {@code AI_PLATFORM_XXX} code, {@code null} when absent.
     * @param detail       the provider's {@code detail} field (or the raw body), may be {@code null}.
     * @param role         the rejected message's author, {@link OffendingRole#UNKNOWN} unless the status is 403.
     * @param message      message retrieved from the exception.
     */
    public record AgenticErrorInfo(Kind kind, int httpStatus, String platformCode, String detail, OffendingRole role,
            String message) {

        public boolean isRetriable() {
            return kind == Kind.RETRIABLE;
        }

        /** Fatal conditions: forbidden, expired token or rate limited. */
        public boolean isFatal() {
            return kind == Kind.PLATFORM_FORBIDDEN || kind == Kind.TOKEN_EXPIRED || kind == Kind.RATE_LIMITED;
        }

        /** The structured error code this info is reported under. */
        public AssistantErrorCode errorCode() {
            switch (kind) {
            case PROMPT_INJECTION:
                return AssistantErrorCode.PROMPT_INJECTION;
            case PLATFORM_FORBIDDEN:
                return AssistantErrorCode.FORBIDDEN;
            case TOKEN_EXPIRED:
                return AssistantErrorCode.TOKEN_EXPIRED;
            case RATE_LIMITED:
                return AssistantErrorCode.TOO_MANY_REQUESTS;
            case MODEL_NOT_FOUND:
                return AssistantErrorCode.MODEL_NOT_FOUND;
            default:
                return AssistantErrorCode.HTTP_ERROR;
            }
        }
    }

    /** The platform names which side sent the rejected message, e.g. "...rejected as a security issue in an assistant message". */
    private static final Pattern OFFENDING_ROLE_PATTERN = Pattern
            .compile("in\\s+an?\\s+(user|assistant|tool|system)\\s+message", Pattern.CASE_INSENSITIVE);

    private AgenticErrorInspector() {
    }

    /**
     * The order of checks decides precedence: abort, then 401, throttle, model not found, non-403,
     * and finally the 403 split.
     */
    public static AgenticErrorInfo inspect(Throwable cause) {
        String message = CommonUtils.retrieveMessageFromException(cause);

        if (isAborted(cause)) {
            return new AgenticErrorInfo(Kind.ABORTED, -1, null, null, OffendingRole.UNKNOWN, message);
        }

        // -1 matches none of 401, 403 or 429, so an error without a status can still be throttled
        // or model-not-found through its body, and otherwise is RETRIABLE.
        int httpStatus = CommonUtils.httpStatusCodeOf(cause).orElse(-1);
        String rawBody = findHttpExceptionBody(cause);
        JsonNode body = parseJson(rawBody);

        if (httpStatus == 401) {
            return new AgenticErrorInfo(Kind.TOKEN_EXPIRED, httpStatus, null, null, OffendingRole.UNKNOWN, message);
        }

        // Checked before the 403 branch, so a 403 whose body carries the rate-limited code is
        // RATE_LIMITED, not PLATFORM_FORBIDDEN.
        if (isThrottled(httpStatus, body)) {
            String platformCode = textOrNull(body, "code");
            // A blank detail falls back to the title, and a null one then falls back to the raw
            // body.
            String detail = StringUtils.defaultIfBlank(textOrNull(body, "detail"), textOrNull(body, "title"));
            if (detail == null) {
                detail = rawBody;
            }
            return new AgenticErrorInfo(Kind.RATE_LIMITED, httpStatus, platformCode, detail, OffendingRole.UNKNOWN, message);
        }

        String platformCode = textOrNull(body, "code");
        String detail = textOrNull(body, "detail");
        if (detail == null) {
            detail = rawBody;
        }

        // Applies whatever the HTTP status is.
        if (detail != null && CODE_REQUEST_VALIDATION_FAILED.equals(platformCode)
                && detail.contains("is not available. Model must be one of")) {
            return new AgenticErrorInfo(Kind.MODEL_NOT_FOUND, httpStatus, platformCode, detail, OffendingRole.UNKNOWN, message);
        }

        // Code and detail are dropped here even when the body parsed.
        if (httpStatus != 403) {
            return new AgenticErrorInfo(Kind.RETRIABLE, httpStatus, null, null, OffendingRole.UNKNOWN, message);
        }

        // The offending role is parsed only here, so it is UNKNOWN for every other kind.
        Kind kind = CODE_SECURITY_ISSUE.equals(platformCode) ? Kind.PROMPT_INJECTION : Kind.PLATFORM_FORBIDDEN;
        return new AgenticErrorInfo(kind, httpStatus, platformCode, detail, parseOffendingRole(detail), message);
    }

    private static boolean isThrottled(int httpStatus, JsonNode body) {
        if (httpStatus == HTTP_TOO_MANY_REQUESTS) {
            return true;
        }
        if (body == null) {
            return false;
        }
        // statusCode must be a JSON integer: a string "429" does not match. The title is trimmed
        // and compared ignoring case.
        return CODE_RATE_LIMITED.equals(textOrNull(body, "code"))
                || intOrMinusOne(body, "statusCode") == HTTP_TOO_MANY_REQUESTS
                || TITLE_TOO_MANY_REQUESTS.equalsIgnoreCase(StringUtils.trim(textOrNull(body, "title")));
    }

    /** Walks the whole cause chain so a wrapped {@link AbortTaskError} is still caught. */
    public static boolean isAborted(Throwable cause) {
        for (Throwable t : causeChain(cause)) {
            if (t instanceof AbortTaskError) {
                return true;
            }
        }
        return false;
    }

    static OffendingRole parseOffendingRole(String detail) {
        if (StringUtils.isBlank(detail)) {
            return OffendingRole.UNKNOWN;
        }
        Matcher matcher = OFFENDING_ROLE_PATTERN.matcher(detail);
        if (!matcher.find()) {
            return OffendingRole.UNKNOWN;
        }
        // Lowercased because the pattern is case-insensitive and may capture "USER" or "Tool".
        switch (matcher.group(1).toLowerCase()) {
        case "user":
            return OffendingRole.USER;
        case "assistant":
            return OffendingRole.ASSISTANT;
        case "tool":
            return OffendingRole.TOOL;
        case "system":
            return OffendingRole.SYSTEM;
        default:
            return OffendingRole.UNKNOWN;
        }
    }

    private static String findHttpExceptionBody(Throwable cause) {
        for (Throwable t : causeChain(cause)) {
            if (t instanceof HttpException httpEx) {
                // The outermost HttpException in the chain wins, and its message is treated as the
                // response body.
                return httpEx.getMessage();
            }
        }
        return null;
    }

    private static JsonNode parseJson(String raw) {
        if (StringUtils.isBlank(raw)) {
            return null;
        }
        try {
            JsonNode node = ExtensionUtils.objMapper.readTree(raw);
            // Arrays and scalars count as no body, so every field lookup then yields null.
            return node == null || !node.isObject() ? null : node;
        } catch (Throwable ignore) {
            return null;
        }
    }

    private static String textOrNull(JsonNode node, String field) {
        if (node == null) {
            return null;
        }
        JsonNode value = node.get(field);
        // Only textual values count: a numeric "code" reads as null.
        return value == null || !value.isTextual() ? null : value.asText();
    }

    private static int intOrMinusOne(JsonNode node, String field) {
        if (node == null) {
            return -1;
        }
        JsonNode value = node.get(field);
        return value == null || !value.isInt() ? -1 : value.asInt();
    }

    private static Iterable<Throwable> causeChain(Throwable cause) {
        List<Throwable> chain = new LinkedList<>();
        // Identity set so a cause chain that loops back on itself ends instead of spinning
        // forever.
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable t = cause;
        while (t != null && visited.add(t)) {
            chain.add(t);
            t = t.getCause();
        }
        return chain;
    }
}
