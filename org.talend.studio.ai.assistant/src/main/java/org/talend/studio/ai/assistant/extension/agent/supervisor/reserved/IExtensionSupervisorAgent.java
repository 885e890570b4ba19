/*
 * Declares the supervisor agent's entry point, which takes a memory id, the user focus, the
 * request text and invocation parameters. It also gives access to the agentic scope of each memory
 * id.
 */
package org.talend.studio.ai.assistant.extension.agent.supervisor.reserved;

import dev.langchain4j.agentic.Agent;
import dev.langchain4j.agentic.scope.AgenticScopeAccess;
import dev.langchain4j.invocation.InvocationParameters;
import dev.langchain4j.service.MemoryId;

import org.talend.studio.ai.assistant.extension.model.AssistantRuntime;
import org.talend.studio.ai.assistant.extension.tool.annotation.V;

public interface IExtensionSupervisorAgent extends AgenticScopeAccess {

	static final String PARAM_REQUEST = "request";	

    /**
     * The user focus is bound under "___UserFocus" through three annotations: the project's V,
     * AssistantRuntime, and the library's V. The request is bound under "request".
     */
    @Agent
	Object invoke(@MemoryId Object agentMemId, 
		@V("___UserFocus")
    	@AssistantRuntime("___UserFocus")
	    @dev.langchain4j.service.V("___UserFocus") String userFocus,
		@V(PARAM_REQUEST) @dev.langchain4j.service.V(PARAM_REQUEST) String request, @AssistantRuntime InvocationParameters invocationParameters);
}
