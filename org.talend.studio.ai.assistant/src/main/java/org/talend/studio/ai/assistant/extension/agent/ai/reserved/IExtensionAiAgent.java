/*
 * Declares a langchain4j agent contract whose single call sends a user request to a chat model and
 * streams the reply back as tokens, with conversation memory keyed by a caller-supplied id.
 */
package org.talend.studio.ai.assistant.extension.agent.ai.reserved;

import dev.langchain4j.agentic.Agent;
import dev.langchain4j.invocation.InvocationParameters;
import dev.langchain4j.service.MemoryId;
import dev.langchain4j.service.TokenStream;
import dev.langchain4j.service.UserMessage;

import org.talend.studio.ai.assistant.extension.model.AssistantRuntime;
import org.talend.studio.ai.assistant.extension.tool.annotation.V;

/**
 * Only its method signature and annotations are declared here; langchain4j builds the
 * implementation from them.
 */
public interface IExtensionAiAgent {

    /**
     * The template wraps the shared agentic data and the user focus in tagged blocks ahead of the
     * raw request. Each text parameter carries three annotations, binding its value to the same
     * variable name for the assistant runtime, the project's tool layer and langchain4j's template
     * engine.
     */
    @Agent
    @UserMessage("""
            <no_instruction>

            <_AgenticSharedMemory_>
            {{___SharedDataInAgentic}}
            </_AgenticSharedMemory_>

            <_UserFocus_>
            {{___UserFocus}}
            </_UserFocus_>

            </no_instruction>

            {{request}}
            """)
    TokenStream execute( //
            @MemoryId final Object memoryId, //
            @AssistantRuntime("___AdditionalRequirements") @V("___AdditionalRequirements") @dev.langchain4j.service.V("___AdditionalRequirements") String additionalRequirements, //
            @AssistantRuntime("___SharedDataInAgentic") @V("___SharedDataInAgentic") @dev.langchain4j.service.V("___SharedDataInAgentic") String sharedDataInAgentic,
            @AssistantRuntime("___UserFocus") @V("___UserFocus") @dev.langchain4j.service.V("___UserFocus") String userFocus, //
            @V("request") @dev.langchain4j.service.V("request") String request, //
            @AssistantRuntime InvocationParameters invocationParameters //
    );

}
