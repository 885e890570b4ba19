package org.talend.studio.ai.assistant.llm;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.data.message.Content;
import dev.langchain4j.data.message.TextContent;
import dev.langchain4j.data.message.ToolExecutionResultMessage;

import java.util.function.Function;

import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.AbsAssistantTask;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.ResponseModel;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.extension.tool.reserved.IToolExecutionListener;
import org.talend.studio.ai.assistant.i18n.Messages;

/**
 * Handles tool execution requests for hallucinated or non-existent tool names.
 *
 * <h2>Rationale</h2>
 * <p>Large language models occasionally hallucinate tool names that do not exist in the
 * registered tool list. This implementation provides a fallback handler that:</p>
 * <ul>
 *   <li>Returns a standardized error message indicating the tool was not found</li>
 *   <li>Guides the LLM toward correct tool usage patterns</li>
 *   <li>Maintains conversation continuity by returning semantic error responses</li>
 * </ul>
 *
 * <h2>Intercepted Tool Patterns</h2>
 * <p>The strategy specifically guides correction for common hallucinated patterns such as:</p>
 * <ul>
 *   <li>Agent invocation patterns (should use {@code SupervisorPlannerTools__makePlan} or
 *       {@code HumanInLoopTools__askUserForClarification} as workarounds)</li>
 *   <li>Skill activation patterns (should use {@code activate_skill} for read skill)</li>
 *   <li>Resource reading patterns (should use {@code ResourceReadTool__read_resources})</li>
 * </ul>
 *
 */
public class StudioHallucinatedToolNameStrategy implements Function<ToolExecutionRequest, ToolExecutionResultMessage> {

	private AssistantRuntimeConfiguration runtimeData;

	/**
	 * Initializes the hallucinated tool name handler with runtime configuration.
	 *
	 * @param runtimeData       Configuration containing assistant task, tool execution listener,
	 *                          and related state
	 */
	public StudioHallucinatedToolNameStrategy(AssistantRuntimeConfiguration runtimeData) {
		this.runtimeData = runtimeData;
	}

	@Override
	public ToolExecutionResultMessage apply(ToolExecutionRequest toolRequest) {

		// Both abort checks run before anything is reported to the listener, so an aborted run
		// shows no entry for this call.
		AbsAssistantTask assistantTask = runtimeData.getAssistantTask();
		if ( assistantTask != null ) {
			assistantTask.checkAborted();
		}

		IToolExecutionListener toolListener = runtimeData.getToolExecutionListener();
		if ( toolListener != null && toolListener.checkAborted() ) {
			throw new RuntimeException("user aborted");
		}

		String toolName = toolRequest.name();
		String label = Messages.getString("StudioHallucinatedToolNameStrategy.toolLabel");
		// The call id is the current millisecond, so two calls handled in the same millisecond
		// share an id.
		ResponseModel.ToolCallModel toolCallModel = new ResponseModel.ToolCallModel(
				String.valueOf(System.currentTimeMillis()), toolName, label);
		toolCallModel.setArguments(toolRequest.arguments());
		toolCallModel.setCallStatus(ResponseModel.CallStatus.executing);
		if ( toolListener != null ) {
			toolListener.beforeToolExecuting(toolCallModel);
		}

		// The tool names listed here must match the registered tools and the activate_skill rule
		// added to the prompt.
		TextContent textContent = TextContent.from(
				"""
							**[Error] Tool call failed: The specified tool was not found.**

							Please ensure the tool name actually exists and is **not** the name or ID of an Agent, Skill, or Knowledge Resource. If your goal is to interact with these specific entities, you must route your request using the following corresponding tools:

							- **To call an Agent**: Use `SupervisorPlannerTools__makePlan`
							  - *Note: If `SupervisorPlannerTools__makePlan` is **not** declared in your available tools, use `HumanInLoopTools__askUserForClarification` to request the caller to execute the agent call on your behalf. Clearly state your requirements for the agent call and ask them to return the result back to you.*
							- **To activate a Skill**: Use `activate_skill`
							- **To read a Knowledge Resource**: Use `ResourceReadTool__read_resources`

							Please correct your tool call strategy based on these rules and try again.
							"""
		);

		// Id and name come from the request, so the model can pair this error with the call it
		// made. isError flags the failure to the model.
		ToolExecutionResultMessage result = ToolExecutionResultMessage.builder()
				.id(toolRequest.id())
				.toolName(toolRequest.name())
				.isError(true)
				.contents(new Content[] { textContent })
				.build();

		// The UI status reports that handling finished; the failure reaches the model through
		// isError and the text.
		toolCallModel.setCallStatus(ResponseModel.CallStatus.succeed);
		toolCallModel.setCallStatusInfo(textContent.text());

		if ( toolListener != null ) {
			toolListener.onToolExecutionSucceed(toolCallModel);
		}

		return result;
	}
}
