/*
 * Sends Studio AI usage events to Pendo and keeps per-chat state between the calls that make up
 * one request. Every call turns the assistant id into a normalized chat key, and all per-chat maps
 * use that key. trackPromptSubmitted stores the prompt details and opens the request.
 * trackResponseCompleted or trackRequestAborted then close it through an atomic compare-and-set on
 * the lifecycle state, so only the first of them sends its event, and trackUserAction marks it
 * decided. Each tracking method catches any Throwable and passes it to ExceptionHandler, so a
 * tracking failure does not reach the caller.
 */
package org.talend.studio.ai.assistant.pendo;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.preference.IPreferenceStore;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.core.pendo.PendoDataTrackFactory;
import org.talend.core.pendo.TrackEvent;
import org.talend.core.pendo.properties.PendoStudioAiProperties;
import org.talend.studio.ai.assistant.AiAssistantConst;
import org.talend.studio.ai.assistant.AiAssistantPlugin;
import org.talend.studio.ai.assistant.pref.AiAssistantPrefPage;

public class AiPendoTracker {

    // 请求生命周期状态：OPEN（已发送Prompt）/ RESPONDED（已收到回复）/ ABORTED（已中止/取消）/ DECIDED（已接受/拒绝/澄清）
    private enum RequestLifecycleState {
        /**
         * Only OPEN can move to RESPONDED or ABORTED, through transitionState, while
         * trackUserAction can turn any stored state into DECIDED.
         */
        OPEN, RESPONDED, ABORTED, DECIDED
    }

    /**
     * These maps are concurrent because tracking calls may come from several threads. Each holds
     * one value per normalized chat key, and clearSession removes that key from all of them.
     */
    private static final Map<String, Long> startTimes = new ConcurrentHashMap<>();
    private static final Map<String, String> lastUserPrompts = new ConcurrentHashMap<>();
    private static final Map<String, String> lastStudioPrompts = new ConcurrentHashMap<>();
    private static final Map<String, String> lastAgentNames = new ConcurrentHashMap<>();
    private static final Map<String, String> lastContextTypes = new ConcurrentHashMap<>();
    private static final Map<String, String> lastToolNames = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> promptSubmittedFlags = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> respondedFlags = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> decidedFlags = new ConcurrentHashMap<>();
    private static final Map<String, String> lastAiEntryPoints = new ConcurrentHashMap<>();
    private static final Map<String, RequestLifecycleState> lifecycleStates = new ConcurrentHashMap<>();

    /**
     * Random id for this run. It is used as the Studio session id only when no preference store
     * can supply a persistent one.
     */
    private static final String STUDIO_RUNTIME_SESSION_ID = UUID.randomUUID().toString();
    private static String studioInstanceId = null;
    private static final String CHAT_ID_PREFIX = "chat_";

    /**
     * Resolves a Studio-wide id once and then caches it; synchronized so that concurrent first
     * calls cannot create two ids. The id is read from the plugin preferences, and if it is blank
     * a new UUID is generated and saved there so it survives restarts. If the plugin or store is
     * missing or throws, the per-run id is cached for the rest of the run and the store is not
     * tried again.
     */
    private static synchronized String getStudioInstanceId() {
        if (studioInstanceId != null) {
            return studioInstanceId;
        }

        try {
            IPreferenceStore prefStore = null;
            if (AiAssistantPlugin.get() != null) {
                prefStore = AiAssistantPlugin.get().getPreferenceStore();
            }
            if (prefStore != null) {
                String savedId = prefStore.getString("studio_instance_id");
                if (StringUtils.isBlank(savedId)) {
                    savedId = UUID.randomUUID().toString();
                    prefStore.setValue("studio_instance_id", savedId);
                }
                studioInstanceId = savedId;
            }
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }

        // Fallback to runtime session ID if store is unavailable
        if (studioInstanceId == null) {
            studioInstanceId = STUDIO_RUNTIME_SESSION_ID;
        }

        return studioInstanceId;
    }

    /**
     * Reads the model of the configured provider from the preferences. A null model or any failure
     * gives "N/A" so the event still carries a value.
     */
    private static String resolveModelName() {
        try {
            AiAssistantConst.AiProvider aiProvider = AiAssistantPrefPage.getAiProvider();
            String model = AiAssistantPrefPage.getAiModel(aiProvider);
            if (model == null) {
                return "N/A";
            }
            return model;
        } catch (Throwable e) {
            ExceptionHandler.process(e);
            return "N/A";
        }
    }

    /**
     * Maps any assistant id to a "chat_" key. Null, empty or blank ids get the current time in
     * milliseconds, so such calls made in different milliseconds get different keys and share no
     * state. Otherwise trailing digits of 10 or more win: "abc_1234567890123" and
     * "chat_1234567890123" both give "chat_1234567890123". Trimmed ids that already start with
     * "chat_" are kept, and other ids get the prefix: "xyz" becomes "chat_xyz", and "123", with
     * too few digits, becomes "chat_123".
     */
    private static String normalizeChatId(String rawId) {
        if (rawId == null || rawId.isEmpty()) {
            return CHAT_ID_PREFIX + System.currentTimeMillis();
        }
        String normalized = rawId.trim();
        if (normalized.isEmpty()) {
            return CHAT_ID_PREFIX + System.currentTimeMillis();
        }

        // Extract trailing timestamp if present in composite id
        Matcher matcher = CHAT_ID_TRAILING_TIMESTAMP_PATTERN.matcher(normalized);
        if (matcher.find()) {
            return CHAT_ID_PREFIX + matcher.group(1);
        }

        if (normalized.startsWith(CHAT_ID_PREFIX)) {
            return normalized;
        }

        return CHAT_ID_PREFIX + normalized;
    }

    // Matches 10+ trailing digits, either as the whole string or after an underscore
    private static final Pattern CHAT_ID_TRAILING_TIMESTAMP_PATTERN =
            Pattern.compile("(?:^|_)(\\d{10,})$");

    /**
     * Reason strings sent with abort events. user_abort is used whenever no reason is given.
     */
    public static final String ABORT_REASON_EXCEPTION = "exception";
    public static final String ABORT_REASON_USER_ABORT = "user_abort";

    private static final String ENTRY_USER_PROMPT = "user_prompt";
    private static final String ENTRY_BUTTON_PREFIX = "button_";
    private static final String ENTRY_PROMPT_CARD_PREFIX = "prompt_card_";

    /**
     * Suggested values for the action in trackUserAction, which sends whatever string it receives.
     */
    public static final String USER_ACTION_ACCEPT = "accept";
    public static final String USER_ACTION_REJECT = "reject";
    public static final String USER_ACTION_CLARIFY = "clarify";

    /**
     * Produces one of "user_prompt", "prompt_card_<text>" or "button_<text>", with null or blank
     * giving user_prompt. Values already in that form pass through unchanged; that prefix check is
     * case-sensitive, while the alias checks compare in lower case. For example,
     * "ChatSuggestionItem" with the description "Create a job, now" gives
     * "prompt_card_Create_a_job_now", and an unknown value such as "toolbar" gives
     * "button_toolbar".
     */
    private static String resolveAiEntryPoint(String entryPoint, String description) {
        if (entryPoint == null) {
            return ENTRY_USER_PROMPT;
        }
        String ep = entryPoint.trim();
        if (ep.isEmpty()) {
            return ENTRY_USER_PROMPT;
        }

        // Handle already prefixed values
        if (ENTRY_USER_PROMPT.equals(ep) || ep.startsWith(ENTRY_BUTTON_PREFIX) || ep.startsWith(ENTRY_PROMPT_CARD_PREFIX)) {
            return ep;
        }

        String lowerEp = ep.toLowerCase();

        // Handle user prompt aliases
        if ("chat".equals(lowerEp) || ENTRY_USER_PROMPT.equals(lowerEp)) {
            return ENTRY_USER_PROMPT;
        }

        // Handle prompt card aliases
        if ("prompt_card".equals(lowerEp) || "chatsuggestionitem".equals(lowerEp)) {
            return ENTRY_PROMPT_CARD_PREFIX + sanitizeEntryPointDescription(description);
        }

        // Handle button aliases
        if ("ai_button".equals(lowerEp) || "button".equals(lowerEp) || "context_menu".equals(lowerEp)) {
            return ENTRY_BUTTON_PREFIX + sanitizeEntryPointDescription(description);
        }

        // Fallback for all other values
        return ENTRY_BUTTON_PREFIX + sanitizeEntryPointDescription(ep);
    }

    /**
     * Each run of whitespace, commas or colons becomes a single underscore, and the result is then
     * cut to 60 characters. Null or blank input gives "N_A".
     */
    private static String sanitizeEntryPointDescription(String description) {
        if (description == null) {
            return "N_A";
        }
        String cleaned = description.trim();
        if (cleaned.isEmpty()) {
            return "N_A";
        }
        // Replace whitespace, commas and colons with underscores
        cleaned = cleaned.replaceAll("[\\s,:]+", "_");
        if (cleaned.length() > 60) {
            cleaned = cleaned.substring(0, 60);
        }
        return cleaned;
    }

    /**
     * Uses the same prompt-card aliases as resolveAiEntryPoint. It decides whether the user prompt
     * stands in for a missing description.
     */
    private static boolean isPromptCardEntryPoint(String entryPoint) {
        if (entryPoint == null) {
            return false;
        }
        String lowerEp = entryPoint.trim().toLowerCase();
        return "prompt_card".equals(lowerEp) || "chatsuggestionitem".equals(lowerEp);
    }

    private static String sessionKey(String assistantId) {
        return normalizeChatId(assistantId);
    }

    /**
     * ConcurrentHashMap.replace with an expected value is an atomic compare-and-set. It returns
     * false if the key is absent or holds another state, so when completion and abort race on an
     * OPEN request, only one of them goes on.
     */
    private static boolean transitionState(String sessionId, RequestLifecycleState expected, RequestLifecycleState target) {
        // 统一状态转换，避免多入口并发时生命周期不一致
        return lifecycleStates.replace(sessionId, expected, target);
    }

    /**
     * Track 'AiPromptSubmitted' Event
     */
    public static void trackPromptSubmitted(String assistantId, String userPrompt, String studioPrompt, String agentName, List<String> tools, String contextTypes) {
        // The shorter overloads default to the "chat" entry point, which resolves to user_prompt,
        // and pass no description.
        trackPromptSubmitted(assistantId, userPrompt, studioPrompt, agentName, tools, contextTypes, "chat", null);
    }

    /**
     * Track 'AiPromptSubmitted' Event with entry point
     */
    public static void trackPromptSubmitted(String assistantId, String userPrompt, String studioPrompt, String agentName, List<String> tools, String contextTypes, String entryPoint) {
        trackPromptSubmitted(assistantId, userPrompt, studioPrompt, agentName, tools, contextTypes, entryPoint, null);
    }

    /**
     * Track 'AiPromptSubmitted' Event with entry point metadata
     */
    public static void trackPromptSubmitted(String assistantId, String userPrompt, String studioPrompt, String agentName, List<String> tools, String contextTypes, String entryPoint, String entryPointDescription) {
        // Each submission resets the chat to OPEN with fresh flags and a new start time, even if
        // an earlier request on the same key was never closed. A null prompt or agent name keeps
        // the value stored before.
        try {
            String sessionId = sessionKey(assistantId);
            long now = System.currentTimeMillis();
            startTimes.put(sessionId, now);

            if (userPrompt != null) lastUserPrompts.put(sessionId, userPrompt);
            if (studioPrompt != null) lastStudioPrompts.put(sessionId, studioPrompt);
            if (agentName != null) lastAgentNames.put(sessionId, agentName);
            // 标准化：去空白、去重并以逗号连接
            String cleanedContextTypes = "";
            // Example: " a, b,a,," is stored as "a,b", because LinkedHashSet keeps first-seen
            // order and drops repeats. A null value leaves the stored context as it was, and an
            // empty one stores "".
            if (contextTypes != null && !contextTypes.isEmpty()) {
                Set<String> uniqueContexts = new LinkedHashSet<>();
                for (String part : contextTypes.split(",")) {
                    String trimmed = part.trim();
                    if (!trimmed.isEmpty()) {
                        uniqueContexts.add(trimmed);
                    }
                }
                cleanedContextTypes = String.join(",", uniqueContexts);
            }
            if (contextTypes != null) lastContextTypes.put(sessionId, cleanedContextTypes);

            // Store AI entry point in canonical format
            String description = entryPointDescription;
            // A prompt card with no description is labelled with the user prompt text itself.
            if ((description == null || description.trim().isEmpty()) && isPromptCardEntryPoint(entryPoint)) {
                description = userPrompt;
            }
            String resolvedEp = resolveAiEntryPoint(entryPoint, description);
            lastAiEntryPoints.put(sessionId, resolvedEp);

            promptSubmittedFlags.put(sessionId, true);
            respondedFlags.put(sessionId, false);
            decidedFlags.put(sessionId, false);
            lifecycleStates.put(sessionId, RequestLifecycleState.OPEN);

            PendoStudioAiProperties props = new PendoStudioAiProperties();
            props.setSessionId(getStudioInstanceId());
            props.setChatId(sessionId);
            props.setAiEntryPoint(resolvedEp);
            // Prompt length is the character count of the user prompt only, or zero when it is
            // null.
            int uLen = userPrompt != null ? userPrompt.length() : 0;
            props.setPromptLength(uLen);
            props.setModelName(resolveModelName());
            PendoDataTrackFactory.getInstance().sendGenericTrack(TrackEvent.STUDIO_AI_PROMPT_SUBMITTED, props);
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
    }

    // Overload without agent names
    public static void trackResponseCompleted(String assistantId, String status, int inputTokens, int outputTokens, String fallbackResponseText, List<String> tools) {
        trackResponseCompleted(assistantId, status, inputTokens, outputTokens, fallbackResponseText, tools, null);
    }

    /**
     * Track 'AiResponseCompleted' Event
     */
    public static void trackResponseCompleted(String assistantId, String status, int inputTokens, int outputTokens, String fallbackResponseText, List<String> tools, List<String> agents) {
        try {
            String sessionId = sessionKey(assistantId);
            // A chat with no recorded prompt, either never submitted or already cleared, sends
            // nothing.
            Boolean hasPrompt = promptSubmittedFlags.get(sessionId);
            if (hasPrompt == null || !hasPrompt) {
                return;
            }
            
            // A cancelled request is reported as aborted instead of completed
            boolean cancelled = "cancelled".equalsIgnoreCase(status);
            if (cancelled) {
                // Try to transition to ABORTED first (if still OPEN)
                if (!transitionState(sessionId, RequestLifecycleState.OPEN, RequestLifecycleState.ABORTED)) {
                    return;
                }
                // The cancelled path marks the chat responded and decided but keeps its stored
                // data, unlike trackRequestAborted, which always clears the session.
                respondedFlags.put(sessionId, true);
                decidedFlags.put(sessionId, true);

                PendoStudioAiProperties abortedProps = new PendoStudioAiProperties();
                abortedProps.setSessionId(getStudioInstanceId());
                abortedProps.setChatId(sessionId);
                abortedProps.setAiEntryPoint(lastAiEntryPoints.getOrDefault(sessionId, ENTRY_USER_PROMPT));
                abortedProps.setReason(ABORT_REASON_USER_ABORT);
                PendoDataTrackFactory.getInstance().sendGenericTrack(TrackEvent.STUDIO_AI_REQUEST_ABORTED, abortedProps);
                return;
            }

            // Only an OPEN request can complete. An aborted, responded or decided one returns
            // without an event.
            if (!transitionState(sessionId, RequestLifecycleState.OPEN, RequestLifecycleState.RESPONDED)) {
                return;
            }

            // Avoid sending duplicate completion events for the same session
            Boolean previousResponded = respondedFlags.put(sessionId, true);
            if (previousResponded != null && previousResponded) {
                return;
            }

            long now = System.currentTimeMillis();
            // The start time is removed so latency is measured once. With no start time the
            // latency is reported as 0.
            Long start = startTimes.remove(sessionId);
            long latency = start != null ? (now - start) : 0L;

            String userPrompt = lastUserPrompts.get(sessionId);
            String studioPrompt = lastStudioPrompts.get(sessionId);
            String agentName = lastAgentNames.get(sessionId);
            String toolSpec = "";
            // A non-empty tool list is joined and remembered. Otherwise the last remembered list
            // is reused, so a later call without tools reports the earlier tools.
            if (tools != null && !tools.isEmpty()) {
                toolSpec = String.join(",", tools);
                // Remember for later calls without tools
                lastToolNames.put(sessionId, toolSpec);
            } else {
                toolSpec = lastToolNames.getOrDefault(sessionId, "");
            }

            PendoStudioAiProperties props = new PendoStudioAiProperties();
            props.setSessionId(getStudioInstanceId());
            props.setChatId(sessionId);
            props.setAiEntryPoint(lastAiEntryPoints.getOrDefault(sessionId, ENTRY_USER_PROMPT));
            String finalAgentName = "";
            // The agents list wins over the agent name stored at submission, and "N/A" is used
            // when neither exists.
            if (agents != null && !agents.isEmpty()) {
                finalAgentName = String.join(",", agents);
            } else {
                finalAgentName = agentName != null ? agentName : "N/A";
            }
            props.setAgentName(finalAgentName);
            props.setToolName(toolSpec.isEmpty() ? "N/A" : toolSpec);
            int computedInput = inputTokens;
            int computedOutput = outputTokens;
            // Non-positive token counts are replaced by character counts. With inputTokens 0 and a
            // studio prompt of 1,200 characters, the input becomes 1200; the studio prompt is
            // preferred over the user prompt, and output falls back to the length of the fallback
            // response text.
            if (computedInput <= 0) {
                computedInput = (studioPrompt != null)
                        ? studioPrompt.length()
                        : (userPrompt != null ? userPrompt.length() : 0);
            }
            if (computedOutput <= 0) {
                computedOutput = (fallbackResponseText != null) ? fallbackResponseText.length() : 0;
            }
            props.setTokenInput(computedInput);
            props.setTokenOutput(computedOutput);
            props.setResponseLatencyMs(latency);

            PendoDataTrackFactory.getInstance().sendGenericTrack(TrackEvent.STUDIO_AI_RESPONSE_COMPLETED, props);
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
    }

    /**
     * Track 'AiUserAction' Event
     * AI Request State Detection: Mark as DECIDED when user takes action
     */
    public static void trackUserAction(String assistantId, String action) {
        try {
            String sessionId = sessionKey(assistantId);
            // The chat is marked decided whatever its earlier state. computeIfPresent changes only
            // a lifecycle entry that already exists, and the event is sent even with no earlier
            // prompt.
            decidedFlags.put(sessionId, true);
            lifecycleStates.computeIfPresent(sessionId, (k, v) -> RequestLifecycleState.DECIDED);

            PendoStudioAiProperties props = new PendoStudioAiProperties();
            props.setSessionId(getStudioInstanceId());
            props.setChatId(sessionId);
            props.setAiEntryPoint(lastAiEntryPoints.getOrDefault(sessionId, ENTRY_USER_PROMPT));
            props.setUserAction(action);
            PendoDataTrackFactory.getInstance().sendGenericTrack(TrackEvent.STUDIO_AI_USER_ACTION, props);
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
    }

    /**
     * Track 'AiRequestAborted' Event
     * AI Request State Detection: Send the event only if:
     * - Prompt was submitted
     * - Response not yet received
     * - User action not yet taken
     */
    public static void trackRequestAborted(String assistantId) {
        // Uses user_abort as the reason.
        trackRequestAborted(assistantId, ABORT_REASON_USER_ABORT);
    }

    /**
     * Track 'AiRequestAborted' Event with reason
     * AI Request State Detection: Send the event only if:
     * - Prompt was submitted
     * - Response not yet received
     * - User action not yet taken
     */
    public static void trackRequestAborted(String assistantId, String reason) {
        try {
            String sessionId = sessionKey(assistantId);
            // Uses the same guards as completion: a prompt must be recorded and the state must
            // still be OPEN.
            Boolean hasPrompt = promptSubmittedFlags.get(sessionId);
            if (hasPrompt == null || !hasPrompt) {
                return;
            }
            if (!transitionState(sessionId, RequestLifecycleState.OPEN, RequestLifecycleState.ABORTED)) {
                return;
            }
            decidedFlags.put(sessionId, true);

            PendoStudioAiProperties props = new PendoStudioAiProperties();
            props.setSessionId(getStudioInstanceId());
            props.setChatId(sessionId);
            props.setAiEntryPoint(lastAiEntryPoints.getOrDefault(sessionId, ENTRY_USER_PROMPT));
            props.setReason(reason != null ? reason : ABORT_REASON_USER_ABORT);
            PendoDataTrackFactory.getInstance().sendGenericTrack(TrackEvent.STUDIO_AI_REQUEST_ABORTED, props);

        } catch (Throwable e) {
            ExceptionHandler.process(e);
        } finally {
            // finally also runs on the early returns above, so the session data is dropped even
            // when no event was sent.
            clearSession(assistantId);
        }
    }

    /**
     * The map is raw: assistantId must be a String or absent, and a missing id gives "", which
     * normalizes to a time-based chat key. The feedback is trimmed and the comment is sent as it
     * is; a missing key gives "".
     */
    public static void trackFeedback(Map t) {
        try {
            String assistantId = (String) t.getOrDefault("assistantId", "");
            String feedback = StringUtils.trimToEmpty(String.valueOf(t.getOrDefault("feedback", "")));
            String comment = String.valueOf(t.getOrDefault("comment", ""));

            PendoStudioAiProperties props = new PendoStudioAiProperties();
            props.setSessionId(getStudioInstanceId());
            props.setChatId(sessionKey(assistantId));
            props.setFeedback(feedback);
            props.setComment(comment);
            PendoDataTrackFactory.getInstance().sendGenericTrack(TrackEvent.STUDIO_AI_FEEDBACK, props);
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
    }

    /**
     * Clear session data for a given assistant ID
     */
    public static void clearSession(String assistantId) {
        // Removes the normalized key from every map. Unlike the tracking methods, this method does
        // not catch exceptions.
        String sessionId = sessionKey(assistantId);
        startTimes.remove(sessionId);
        lastUserPrompts.remove(sessionId);
        lastStudioPrompts.remove(sessionId);
        lastAgentNames.remove(sessionId);
        lastContextTypes.remove(sessionId);
        lastToolNames.remove(sessionId);
        lastAiEntryPoints.remove(sessionId);
        promptSubmittedFlags.remove(sessionId);
        respondedFlags.remove(sessionId);
        decidedFlags.remove(sessionId);
        lifecycleStates.remove(sessionId);

        // 同时清理以未规范化的 assistantId 为键的数据
        if (assistantId != null && !sessionId.equals(assistantId)) {
            startTimes.remove(assistantId);
            lastUserPrompts.remove(assistantId);
            lastStudioPrompts.remove(assistantId);
            lastAgentNames.remove(assistantId);
            lastContextTypes.remove(assistantId);
            lastToolNames.remove(assistantId);
            lastAiEntryPoints.remove(assistantId);
            promptSubmittedFlags.remove(assistantId);
            respondedFlags.remove(assistantId);
            decidedFlags.remove(assistantId);
            lifecycleStates.remove(assistantId);
        }
    }
}
