/*
 * Fixed set of assistant error kinds, each paired with the string returned by getCode();
 * HTTP_ERROR maps to "InternalServerError".
 */
package org.talend.studio.ai.assistant.extension.util;

public enum AssistantErrorCode {

    HTTP_ERROR("InternalServerError"),

    PROMPT_INJECTION("PromptInjection"),

    FORBIDDEN("Forbidden"),

    TOKEN_EXPIRED("TokenExpired"),

    TOO_MANY_REQUESTS("TooManyRequests"),

    MODEL_NOT_FOUND("ModelNotFound");

    private String code;

    private AssistantErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
