/*
 * Gathers the assistant plugin's shared constants and small accessors for its settings. AiOptions
 * reads its tuning values fresh on every call, either from JVM system properties (falling back to
 * built-in defaults when a property is missing or unparsable) or from the common and LLM gateway
 * preference singletons. JavaScriptFunctions holds the function names used between the UI and
 * Studio. The agentic error markers each end in a newline. getAgenticErrorMarks gathers them, and
 * isAgenticErrorMark matches a text against them with or without that trailing newline.
 */
package org.talend.studio.ai.assistant;

import java.util.Collection;
import java.util.List;

import org.talend.commons.exception.ExceptionHandler;
import org.talend.studio.ai.assistant.pref.CommonAiPreferences;
import org.talend.studio.ai.assistant.pref.QlikLlmGatewayPreferences;

/**
 * The "nls" token silences the Eclipse warning about string literals that are not externalized,
 * which would otherwise flag every constant here.
 */
@SuppressWarnings("nls")
public class AiAssistantConst {
    /**
     * Same value as the package name.
     */
    public static final String BUNDLE_ID = "org.talend.studio.ai.assistant";

    // themes
    public static final String THEME_DARK = "dark";

    public static final String THEME_LIGHT = "light";

    // key for data shared through the agentic execution
    public static final String SHARED_DATA_IN_AGENTIC = "___SharedDataInAgentic";

    // param name of user focus
    public static final String PARAM_USER_FOCUS = "___UserFocus";

    // name of the tool to read loaded skill's resource
    public static final String THE_SKILL_RESOURCE_READ_TOOL_NAME = "read_skill_resource";

    // name of the tool to load skill as context
    public static final String THE_SKILL_ACTIVATION_TOOL_NAME = "activate_skill";

    // mark for fatal error during agentic execution
    public static final String AGENTIC_FATAL_MARKER = "[[AGENTIC_FATAL]]\n";

    // mark for blocked LLM output
    public static final String AGENTIC_BLOCKED_MARKER = "[[AGENTIC_BLOCKED]]\n";

    // mark for expired token errors during agentic execution
    public static final String AGENTIC_TOKEN_EXPIRED_MARKER = "[[AGENTIC_TOKEN_EXPIRED]]\n";

    // mark for rate limit/quota errors during agentic execution
    public static final String AGENTIC_RATE_LIMITED_MARKER = "[[AGENTIC_RATE_LIMITED]]\n";

    // mark for model not found or not accessible during agentic execution
    public static final String AGENTIC_MODEL_NOT_FOUND = "[[AGENTIC_CONFIG_ISSUE_MODEL_NOT_FOUND]]\n";


    /**
     * Used together with ASSISTANT_RUNTIME_ARG_NAME_OMIT below; both are plain prefixes and marks
     * kept as strings, and their parsing is not done in this class.
     */
    public static final String ASSISTANT_RUNTIME_ARG_NAME = "@AssistantRuntime:";

    public static final String ASSISTANT_RUNTIME_ARG_NAME_OMIT = "!";

    /**
     * The enum constant names are the provider identifiers, so renaming one changes any value
     * derived from name().
     */
    public static enum AiProvider {
        OpenAi,
        QlikLlmGateway
    }

    /**
     * Nothing is cached: each getter reads its system property or preference again on every call,
     * so a change takes effect on the next read.
     */
    public static class AiOptions {

        public static final String ENABLE_OPENAI = "aiAssistant.openai"; // default false.

        public static final String ENABLE_CHAT_COMPRESS = "aiAssistant.chatCompress"; // default true.

        public static final String CHAT_SIZE = "aiAssistant.chatSize"; // default 50

        public static final String ENABLE_CHAT_COMPRESS_KEEP_LAST_N = "aiAssistant.chatCompress.keepLastN"; // default 7

        /**
         * A property that fails to parse, such as "abc", is handed to ExceptionHandler and the
         * default of 50 is returned. A parsed value is returned as is, with no range limit.
         */
        public static int getChatSize() {
            int chatSize = 50;

            try {
                chatSize = Integer.parseInt(System.getProperty(CHAT_SIZE, String.valueOf(50)));
            } catch (Throwable t) {
                ExceptionHandler.process(t);
            }

            return chatSize;
        }

        /**
         * Reads a JVM system property.
         */
        public static boolean isEnableChatCompress() {
            // Boolean.parseBoolean yields true only for "true" in any case, so a value such as
            // "yes" turns compression off. Only an absent property falls back to the "true"
            // default.
            return Boolean.parseBoolean(System.getProperty(ENABLE_CHAT_COMPRESS, Boolean.TRUE.toString()));
        }

        /**
         * Reads a JVM system property.
         */
        public static int getChatCompressKeepLastN() {
            // A parse failure leaves lastN at its default of 7 after the error is processed. The
            // default here is duplicated in the literal 7 and in String.valueOf(7), so both must
            // change together.
            int lastN = 7;

            try {
                lastN = Integer.parseInt(System.getProperty(ENABLE_CHAT_COMPRESS_KEEP_LAST_N, String.valueOf(7)));
            } catch (Throwable t) {
                ExceptionHandler.process(t);
            }

            return lastN;
        }

        /**
         * Maximum number of tokens of chat history to keep before compressing it.
         * Configured in thousands of tokens; e.g. 20 -> 20,000 tokens. Capped at
         * Integer.MAX_VALUE, which avoids a potential integer overflow.
         */
        public static int getChatCompressMaxTokens() {
            int maxTokensInK = CommonAiPreferences.get().getConversationCompressSize();
            // The multiplication is done in long so that it cannot wrap. For example, 3,000,000 K
            // gives 3,000,000,000, which exceeds Integer.MAX_VALUE (2,147,483,647) and takes the
            // saturating branch instead of becoming negative.
            long maxTokens = maxTokensInK * 1000L;
            if (maxTokens > Integer.MAX_VALUE) {
                ExceptionHandler.log("conversation_compress_size of " + maxTokensInK
                        + " exceeds the maximum supported chat compress budget; saturating to Integer.MAX_VALUE "
                        + "(compression will effectively never trigger)");
                return Integer.MAX_VALUE;
            }
            return (int) maxTokens;
        }

        /**
         * Reads a JVM system property.
         */
        public static boolean isOpenAiEnabled() {
            // Boolean.getBoolean is true only when the property exists and equals "true" ignoring
            // case, so OpenAI stays off unless it is set explicitly.
            return Boolean.getBoolean(ENABLE_OPENAI);
        }


        /**
         * Response API version, chosen by the LLM gateway preferences.
         */

        public static String responseApiVersion() {
            // Delegates to the gateway preference singleton on every call, so no version value is
            // held in this class.
            return QlikLlmGatewayPreferences.get().getResponseVersion();
        }

        /*
         * JVM property to override the number of retries for agentic assistant. Defaults
         * to 2.
         */
        public static final String AGENTIC_MAX_RETRIES = "aiAssistant.agentic.maxRetries";

        /**
         * A parse failure keeps the default of 2, and Math.max clamps negative input to zero. For
         * example, "-3" gives 0 retries rather than a negative count.
         */
        public static int getAgenticMaxRetries() {
            int maxRetries = 2;
            try {
                maxRetries = Integer.parseInt(System.getProperty(AGENTIC_MAX_RETRIES, String.valueOf(2)));
            } catch (Throwable t) {
                ExceptionHandler.process(t);
            }

            return Math.max(0, maxRetries);
        }
    }

    /**
     * Only the string values cross between the two sides; the Java field names can change freely,
     * but a changed value must match what the other side uses.
     */
    public static class JavaScriptFunctions {
        // between UI and Studio
        public static final String STUDIO_GET_MODEL = "studio_getModel";
        public static final String STUDIO_ASSISTANT = "studio_assistant";
        public static final String STUDIO_ASSISTANT_RESET = "studio_assistant_reset";
        public static final String STUDIO_ASSISTANT_ABORT = "studio_assistant_abort";
        public static final String STUDIO_GET_FOCUSED_ITEMS = "studio_getFocusedItems";
        public static final String STUDIO_MODIFICATION_REVIEW = "studio_modificationReview";
        public static final String STUDIO_OPEN_COMPARE = "studio_openCompare";
        public static final String STUDIO_GET_HISTORY = "studio_getHistory";
        public static final String STUDIO_GET_HISTORY_PAGE = "studio_getHistoryPage";
        public static final String STUDIO_RESTORE_CHAT = "studio_restoreChat";
        public static final String STUDIO_RENAME_HISTORY = "studio_renameHistory";
        public static final String STUDIO_DELETE_HISTORY = "studio_deleteHistory";
        public static final String STUDIO_CAN_START_NEW_CHAT = "studio_canStartNewChat";
        public static final String STUDIO_ANSWER_USER_FOR_CLARIFICATION = "studio_answerUserForClarification";
        /** Answer to a file permission request. */
        public static final String STUDIO_ANSWER_FILE_PERMISSION = "studio_answerFilePermission";
        /** Manages the file permissions. */
        public static final String STUDIO_MANAGE_FILE_PERMISSIONS = "studio_manageFilePermissions";
        public static final String STUDIO_SSO_LOGIN = "studio_sso_login";
        // notify the user
        public static final String STUDIO_SHOW_MESSAGE = "studio_show_message";
        public static final String STUDIO_LOGIN_STATUS = "studio_login_status";
        public static final String STUDIO_SET_INPUTBOX_ENABLED = "set_input_box_enabled";
        public static final String STUDIO_OPEN_ANSWER_VIDEO = "studio_open_answer_video";
        public static final String STUDIO_CHANGE_WINDOW_MODE = "studio_change_window_mode";

        public static final String STUDIO_GET_CONTEXT_CONFIG = "studio_getContextConfig";

        public static final String STUDIO_SEARCH_CONTEXT_ITEMS = "studio_searchContextItems";

        public static final String STUDIO_SEARCH_CONTEXT_VARIABLES = "studio_searchContextVariables";

        public static final String STUDIO_CANCEL_CONTEXT_SEARCH = "studio_cancelContextSearch";

        public static final String STUDIO_ADD_MANUAL_CONTEXT = "studio_addManualContext";

        public static final String STUDIO_REMOVE_MANUAL_CONTEXT = "studio_removeManualContext";

        public static final String STUDIO_ON_OPENING_ITEM_VIEW = "studio_onOpeningItemView";

        public static final String STUDIO_ON_CLOSING_ITEM_VIEW = "studio_onClosingItemView";

        public static final String STUDIO_ON_OPENING_VARIABLE_VIEW = "studio_onOpeningVariableView";

        public static final String STUDIO_ON_CLOSING_VARIABLE_VIEW = "studio_onClosingVariableView";

        public static final String STUDIO_ON_CONTEXT_PROVIDER_DISPOSE = "studio_onContextProviderDispose";

        public static final String STUDIO_INVOKE_CONTEXT_ACTION = "studio_invokeContextAction";

        public static final String STUDIO_GET_INPUT_NOTICE = "studio_getInputNotice";

        public static final String STUDIO_OPEN_EXTERNAL_URL = "studio_openExternalUrl";

        /** AI feedback event sent from the UI. */
        public static final String STUDIO_AI_FEEDBACK = "studio_ai_feedback";

        // handler for creating Javascript function declaration
        public static final String UI_FUNC_HANDLER = "ui_func_handler";

        // studio calls these function to update UI
        public static final String UI_UPDATE_MODEL = "ui_updateModel";
        public static final String UI_UPDATE_TITLE = "ui_updateTitle";
        public static final String UI_HANDLE_ASSISTANT_RESPONSE = "ui_handleAssistantResponse";
        public static final String UI_SHOW_MODIFICATION_REVIEW = "ui_showModificationReview";
        public static final String UI_ASK_USER_FOR_CLARIFICATION = "ui_askUserForClarification";
        /** Asks the user for a file permission in the chat. */
        public static final String UI_REQUEST_FILE_PERMISSION = "ui_requestFilePermission";
        public static final String UI_UPDATE_FOCUSED_ITEMS = "ui_update_focusedItems";
        public static final String UI_STARTVIEW_UPDATESUGGESTIONS = "ui_startView_updateSuggestions";
        public static final String UI_STARTVIEW_SETBRANDVISIBLE = "ui_startView_setBrandVisible";
        public static final String UI_DELETE_HISTORY_ITEM = "ui_deleteHistoryItem";
        public static final String UI_CONTEXT_SEARCH_RESULT = "ui_contextSearchResult";
        public static final String UI_START_NEW_CHAT = "ui_startNewChat";

    }

    /**
     * Holds the key name for agent attributes in invocation parameters.
     */
    public static class AgentInvocationParameter {

        public final static String AGENT_ATTRS = "agent_attrs";
    }

    /**
     * Builds a new immutable list of the five markers on each call; every entry includes its
     * trailing newline.
     */
    public static Collection<String> getAgenticErrorMarks() {
        return List.of(
                AGENTIC_FATAL_MARKER,
                AGENTIC_BLOCKED_MARKER,
                AGENTIC_TOKEN_EXPIRED_MARKER,
                AGENTIC_RATE_LIMITED_MARKER,
                AGENTIC_MODEL_NOT_FOUND);
    }

    /**
     * Returns the marker in its stored form, with the newline, or null when nothing matches. For
     * example, "[[AGENTIC_BLOCKED]]\n" matches directly, "[[AGENTIC_BLOCKED]]" matches on the
     * second try and returns the form with the newline, and "[[AGENTIC_BLOCKED]]\n\n" returns
     * null.
     */
    public static String isAgenticErrorMark(String text) {
        Collection<String> agenticErrorMarks = getAgenticErrorMarks();
        if (agenticErrorMarks.contains(text)) {
            return text;
        }
        // The second lookup lets callers pass a marker whose trailing newline was stripped, for
        // example by line splitting or trimming.
        String errorMark = text + "\n";
        if (agenticErrorMarks.contains(errorMark)) {
            return errorMark;
        }
        return null;
    }

    /**
     * Eclipse view id of the chat view, used wherever the view is opened or looked up by id.
     */
    public static class Views {
        public final static String CHAT_BOT_ID = "org.talend.studio.ai.assistant.view.QlikAnswerView";

    }
}
