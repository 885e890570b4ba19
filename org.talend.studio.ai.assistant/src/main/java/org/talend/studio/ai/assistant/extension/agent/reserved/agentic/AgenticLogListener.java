/*
 * Observes agent runs in the agentic framework and mirrors them onto the assistant task held by
 * the runtime configuration. An agent backed by a StudioMethodAgentInvoker is pushed onto the
 * task's agent stack when it is invoked and popped when it returns or fails. Both push and pop
 * depend on the same resolution through getAgentInvoker, which keeps them paired. After a tool
 * runs, two skill-related tools are reported to the task as tool-call entries. Extra logging
 * depends on ExtensionUtils.debugLog.
 */
package org.talend.studio.ai.assistant.extension.agent.reserved.agentic;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.agentic.internal.PlannerBasedInvocationHandler;
import dev.langchain4j.agentic.observability.AfterAgentToolExecution;
import dev.langchain4j.agentic.observability.AgentInvocationError;
import dev.langchain4j.agentic.observability.AgentListener;
import dev.langchain4j.agentic.observability.AgentRequest;
import dev.langchain4j.agentic.observability.AgentResponse;
import dev.langchain4j.agentic.observability.BeforeAgentToolExecution;
import dev.langchain4j.agentic.planner.AgentInstance;
import dev.langchain4j.agentic.scope.AgenticScope;
import dev.langchain4j.service.tool.ToolExecution;

import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.manual.IManualAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.reserved.AgentOptions;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.AbsAssistantTask;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.ResponseModel;
import org.talend.studio.ai.assistant.extension.agent.reserved.utils.AgentAttrs;
import org.talend.studio.ai.assistant.extension.agent.reserved.utils.StudioMethodAgentInvoker;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;
import org.talend.studio.ai.assistant.i18n.Messages;

public class AgenticLogListener implements AgentListener {

	private static final Logger log = Logger.getLogger(AgenticLogListener.class);

	private AssistantRuntimeConfiguration runtimeConfig;
	
	public AgenticLogListener(AssistantRuntimeConfiguration runtimeConfig) {
		this.runtimeConfig = runtimeConfig;
	}

	@Override
	public void beforeAgentInvocation(AgentRequest agentRequest) {
		AgentInstance agent = agentRequest.agent();
		// The name is null for agents not backed by a StudioMethodAgentInvoker, and such agents
		// are never put on the stack.
		Pair<String, String> name = getAgentName(agent);
		
		if (name != null) {
			AbsAssistantTask assistantTask = runtimeConfig.getAssistantTask();
			
			AgentOptions agentOptions = null;
			StudioMethodAgentInvoker agentInvoker = getAgentInvoker(agent);
			boolean isManualAgent = false;
			if (agentInvoker != null) {
				AgentAttrs agentAttrs = agentInvoker.getAgentAttrs();
				if (agentAttrs != null) {
					agentOptions = agentAttrs.agentOptions();
					IAgentDefinition agentDefinition = agentAttrs.agentDefinition();
					isManualAgent = agentDefinition instanceof IManualAgentDefinition;
				}
			}
			
			// An agent counts as manually invoked if its definition is a manual definition or its
			// options flag it. For example, a non-manual definition whose isManuallyInvokedAgent
			// returns true still counts.
			boolean isManuallyInvoked = isManualAgent || (agentOptions != null && agentOptions.isManuallyInvokedAgent());
			assistantTask.pushAgentToStack(assistantTask.buildAgenticInfo(name.getLeft(), name.getRight(), isManuallyInvoked));
		}
		
		if (ExtensionUtils.debugLog) {
			// This logs even when name is null, in which case the text shows null.
			log.info("\n\n//* * * * * * Agent [%s] Invocation Start * * * * * *//".formatted(name));
		}
	}
	
	private Pair<String, String> getAgentName(AgentInstance agentInst) {
		StudioMethodAgentInvoker agentInvoker = getAgentInvoker(agentInst);
		if (agentInvoker == null) {
			return null;
		}
		IAgentDefinition agentDefinition = agentInvoker.getAgentAttrs().agentDefinition();
		// The pair is the agent definition's id on the left and its display name on the right,
		// taken from the invoker's attributes.
		return new ImmutablePair<>(agentDefinition.getId(), agentDefinition.getName());
	}
	
	private StudioMethodAgentInvoker getAgentInvoker(AgentInstance agentInst) {
		if (agentInst == null) {
			return null;
		}

		AgentInstance agent = null;
		if (agentInst instanceof PlannerBasedInvocationHandler plannerHandler) {
			// A planner-based handler is replaced by its parent. If that parent is null, the
			// handler itself is tested instead.
			agent = plannerHandler.parent(); // use the parent of a planner-based handler

		}
		if (agent == null) {
			agent = agentInst;
		}
		// Any agent that is not a StudioMethodAgentInvoker after unwrapping yields null.
		return agent instanceof StudioMethodAgentInvoker agentInvoker ? agentInvoker : null;
	}

	@Override
	public void afterAgenticScopeCreated(AgenticScope agenticScope) {
	}

	@Override
	public void beforeAgenticScopeDestroyed(AgenticScope agenticScope) {
	}

	@Override
	public void afterAgentInvocation(AgentResponse agentResponse) {
		Pair<String, String> agentName = getAgentName(agentResponse.agent());

		if (agentName != null) {
			// The pop happens only under the same condition that caused the push, which keeps the
			// task stack balanced.
			runtimeConfig.getAssistantTask().popAgentFromStack();
		}
	}

	@Override
	public void onAgentInvocationError(AgentInvocationError agentInvocationError) {
		if (getAgentName(agentInvocationError.agent()) != null) {
			// A failed agent is also popped; otherwise it would stay on top of the stack for later
			// agents.
			runtimeConfig.getAssistantTask().popAgentFromStack();
		}
		log.error("Agent invocation failed.\nparams: %s\n".formatted(agentInvocationError.inputs().toString()), agentInvocationError.error());
	}
	
	@Override
	public void afterAgentToolExecution(AfterAgentToolExecution afterAgentToolExecution) {
		ToolExecution toolExecution = afterAgentToolExecution.toolExecution();
		ToolExecutionRequest request = toolExecution.request();
		String name = request.name();
		
		// Only these two tool names produce a task entry, and every other tool passes through
		// untouched.
		if (List.of("read_skill_resource", "activate_skill").contains(name)) {
			// The label's message key is built from the tool name, for example
			// AgenticLogListener.activate_skill.
			String label = Messages.getString("AgenticLogListener.%s".formatted(name));
			
			AbsAssistantTask assistantTask = runtimeConfig.getAssistantTask();
			
			// The call id is the current time in milliseconds, so two reports within the same
			// millisecond share an id.
			ResponseModel.ToolCallModel toolCallModel = new ResponseModel.ToolCallModel(String.valueOf(System.currentTimeMillis()), name, label);
			toolCallModel.setArguments(request.arguments());
			
			String result = "done";
			toolCallModel.setCallStatus(ResponseModel.CallStatus.executing);
			// This runs after the tool has finished, so the executing notice and the final status
			// reach the task back to back.
			assistantTask.beforeToolExecuting(toolCallModel);
			
			if (toolExecution.hasFailed()) {
				result = "failed";
			}
			
			toolCallModel.setCallStatusInfo(result);
			if (toolExecution.hasFailed()) {
				toolCallModel.setCallStatus(ResponseModel.CallStatus.failed);
				assistantTask.onToolExecutionFailed(toolCallModel);
				
			} else {
				toolCallModel.setCallStatus(ResponseModel.CallStatus.succeed);
				assistantTask.onToolExecutionSucceed(toolCallModel);
			}
		}
	}

	@Override
	public void beforeAgentToolExecution(BeforeAgentToolExecution beforeAgentToolExecution) {
	}

	@Override
	public boolean inheritedBySubagents() {
		// Returning true asks the framework to apply this listener to sub-agents as well, so
		// nested agents are pushed and popped on the same task stack.
		return true;
	}
}
