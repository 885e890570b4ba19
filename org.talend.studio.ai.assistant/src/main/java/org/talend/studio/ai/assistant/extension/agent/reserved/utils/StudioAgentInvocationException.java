/*
 * Agent invocation exception that carries an AssistantErrorCode together with the message and
 * cause; the code is fixed at construction and is null if null was passed.
 */
package org.talend.studio.ai.assistant.extension.agent.reserved.utils;

import dev.langchain4j.agentic.agent.AgentInvocationException;

import org.talend.studio.ai.assistant.extension.util.AssistantErrorCode;

public class StudioAgentInvocationException extends AgentInvocationException {

    private AssistantErrorCode errorCode;

    public StudioAgentInvocationException(AssistantErrorCode errorCode, String message, Exception cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public AssistantErrorCode getErrorCode() {
        return errorCode;
    }

}
