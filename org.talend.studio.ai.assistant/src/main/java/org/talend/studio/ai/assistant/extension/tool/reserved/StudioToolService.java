/*
 * Extends the langchain4j tool service so that each tool call first asks the assistant task and
 * the listener whether to abort. Calls to the two skill tools are also reported to the listener as
 * a ToolCallModel that moves from executing to succeed or failed. While such a call runs, the
 * current thread is registered on the assistant task, and it is removed in the finally block.
 * Failures of those calls are rethrown wrapped in RuntimeException, after malformed JSON arguments
 * are replaced. A hallucination strategy set through the setter is kept locally and used to build
 * the error result.
 */
package org.talend.studio.ai.assistant.extension.tool.reserved;

import com.fasterxml.jackson.core.JsonParseException;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.data.message.ToolExecutionResultMessage;
import dev.langchain4j.invocation.InvocationContext;
import dev.langchain4j.service.tool.BeforeToolExecution;
import dev.langchain4j.service.tool.HallucinatedToolNameStrategy;
import dev.langchain4j.service.tool.ToolExecution;
import dev.langchain4j.service.tool.ToolExecutionResult;
import dev.langchain4j.service.tool.ToolExecutor;
import dev.langchain4j.service.tool.ToolService;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.talend.commons.exception.ExceptionHandler;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.AbortTaskError;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.AbsAssistantTask;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.ResponseModel;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;
import org.talend.studio.ai.assistant.i18n.Messages;

public class StudioToolService extends ToolService {
	
	/**
	 * Only these tool names get listener reporting and worker-thread tracking; any other name goes
	 * straight to the parent.
	 */
	private final Set<String> targetToolNames = Set.of("activate_skill", "read_skill_resource");
	
	/**
	 * Starts as the throwing strategy; applyToolHallucinationStrategy reads this copy rather than
	 * the parent's.
	 */
	private Function<ToolExecutionRequest, ToolExecutionResultMessage> toolHallucinationStrategy = HallucinatedToolNameStrategy.THROW_EXCEPTION;
	private AssistantRuntimeConfiguration runtimeData;
	
	public StudioToolService(AssistantRuntimeConfiguration runtimeData) {
		this.runtimeData = runtimeData;
	}
	
	@Override
	public ToolExecutionResult executeTool(InvocationContext invocationContext,
            Map<String, ToolExecutor> toolExecutors,
            ToolExecutionRequest toolRequest,
            Consumer<BeforeToolExecution> externalBeforeToolExecution,
            Consumer<ToolExecution> externalAfterToolExecution) {
		AbsAssistantTask assistantTask = runtimeData.getAssistantTask();
		if (assistantTask != null) {
			assistantTask.checkAborted();
		}
		
		IToolExecutionListener toolListener = runtimeData.getToolExecutionListener();
		
		if (toolListener != null) {
			// An abort reported by the listener stops the call before the tool runs and before any
			// status is reported.
			if (toolListener.checkAborted()) {
				throw new RuntimeException("user aborted");
			}
		}
		
		String toolName = toolRequest.name();
		if (targetToolNames.contains(toolName)) {
			// The label is looked up under the key AgenticLogListener. followed by the tool name,
			// for example AgenticLogListener.activate_skill.
			String label = Messages.getString("AgenticLogListener.%s".formatted(toolName));
			ResponseModel.ToolCallModel toolCallModel = new ResponseModel.ToolCallModel(String.valueOf(System.currentTimeMillis()), toolName, label);
			try {
				if (assistantTask != null) assistantTask.getWorkerThreads().add(Thread.currentThread());
				
				toolCallModel.setArguments(toolRequest.arguments());
				toolCallModel.setCallStatus(ResponseModel.CallStatus.executing);
				if (toolListener != null) toolListener.beforeToolExecuting(toolCallModel);
				
				ToolExecutionResult toolResult = super.executeTool(invocationContext, toolExecutors, toolRequest, externalBeforeToolExecution, externalAfterToolExecution);
				// An error result is turned into an exception so it takes the failure path below:
				// a Throwable result is rethrown as is, and anything else becomes an Exception
				// carrying the result text.
				if (toolResult.isError()) {
					Object err = toolResult.result();
					if (err instanceof Throwable e) {
						throw e;
					} else {
						throw new Exception(toolResult.resultText());
					}
				}
				
				// Checked again after the tool has run, so an abort during execution discards the
				// result; the AbortTaskError is caught below and leaves wrapped in
				// RuntimeException.
				if (toolListener != null && toolListener.checkAborted()) {
					throw new AbortTaskError();
				}
				
				toolCallModel.setCallStatus(ResponseModel.CallStatus.succeed);
				toolCallModel.setCallStatusInfo(toolResult.resultText());
				if (toolListener != null) toolListener.onToolExecutionSucceed(toolCallModel);
				
				return toolResult;
			} catch (Throwable e) {
				toolCallModel.setCallStatus(ResponseModel.CallStatus.failed);
				toolCallModel.setCallStatusInfo(StudioToolExecutor.getErrorMessage(e));
				if (toolListener != null) toolListener.onToolExecutionFailed(toolCallModel);
				
				// Replace malformed arguments so the request can be serialized again
				if (e instanceof JsonParseException || (e instanceof RuntimeException && e.getCause() instanceof JsonParseException)) {
					Field argumentsField;
					try {
						argumentsField = ToolExecutionRequest.class.getDeclaredField("arguments");
						argumentsField.setAccessible(true);
						// The arguments become a JSON object that holds the original text under
						// badJson, for example {"badJson":"{oops"}.
						argumentsField.set(toolRequest, ExtensionUtils.objMapper.writeValueAsString(Map.of("badJson", toolRequest.arguments())));
					} catch (Throwable e1) {
						ExceptionHandler.process(e1);
					}
				}
				
				// Each failure is reported to the listener first and then rethrown wrapped, so
				// callers see a RuntimeException whatever the cause.
				throw new RuntimeException(e);
			} finally {
				if (assistantTask != null) assistantTask.getWorkerThreads().remove(Thread.currentThread());
			}
		} else {
			return super.executeTool(invocationContext, toolExecutors, toolRequest, externalBeforeToolExecution, externalAfterToolExecution);
		}
	}

	@Override
	public void hallucinatedToolNameStrategy(
			Function<ToolExecutionRequest, ToolExecutionResultMessage> toolHallucinationStrategy) {
		super.hallucinatedToolNameStrategy(toolHallucinationStrategy);
		this.toolHallucinationStrategy = toolHallucinationStrategy;
	}

	@Override
	public ToolExecutionResult applyToolHallucinationStrategy(ToolExecutionRequest toolRequest) {
		// The stored strategy's message is copied into a result that keeps its error flag and
		// text; a null strategy falls back to the parent.
		if (this.toolHallucinationStrategy != null) {
			ToolExecutionResultMessage toolResultMessage = this.toolHallucinationStrategy.apply(toolRequest);
			return ToolExecutionResult.builder()
					.isError(toolResultMessage.isError())
					.resultText(toolResultMessage.text())
					.build();
		} else {
			return super.applyToolHallucinationStrategy(toolRequest);
		}
	}

}
