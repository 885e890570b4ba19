/*
 * Declares a streaming planner agent whose user message packs shared agentic memory, user focus
 * and recommended agents into a no_instruction block, then appends the raw request. Through
 * ChatMemoryAccess it also exposes the chat memory of each memory id.
 */
package org.talend.studio.ai.assistant.extension.agent.supervisor.reserved;

import dev.langchain4j.agentic.Agent;
import dev.langchain4j.invocation.InvocationParameters;
import dev.langchain4j.service.MemoryId;
import dev.langchain4j.service.TokenStream;
import dev.langchain4j.service.UserMessage;
import dev.langchain4j.service.V;
import dev.langchain4j.service.memory.ChatMemoryAccess;

import org.talend.studio.ai.assistant.extension.model.AssistantRuntime;

public interface ISupervisorPlannerAgent extends ChatMemoryAccess {

	static final String NAME_AGENTS = "agents";

    /**
     * Every parameter annotated with V becomes a template variable. This user message uses only
     * four of them (shared data, user focus, recommended agents and request); the agent id,
     * additional requirements, agent definitions and rules are bound but not placed here. The
     * result comes back as a TokenStream rather than a finished string.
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

    	<_CommonlyUsedAgents_fromUserRequestPayload_>
    	{{___recommended_agents}}
    	</_CommonlyUsedAgents_fromUserRequestPayload_>

    	</no_instruction>

    	{{request}}
    	""")
    TokenStream plan(@MemoryId Object memoryId, @V("agent_id") String agentId, @V("___AdditionalRequirements") String additionalRequirements,
                 @V(NAME_AGENTS) String agentDefs, @V("rules") String rules, @V("___SharedDataInAgentic") @AssistantRuntime("___SharedDataInAgentic") String sharedDataInAgentic, @V("___UserFocus") @AssistantRuntime("___UserFocus") String userFocus, @V("request") String request, @V("___recommended_agents") String recommendedAgents,
    	@AssistantRuntime InvocationParameters invocationParameters);
}
