package org.talend.studio.ai.assistant.extension.tool.reserved;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.exception.ToolArgumentsException;
import dev.langchain4j.exception.ToolExecutionException;
import dev.langchain4j.internal.Json;
import dev.langchain4j.invocation.InvocationContext;
import dev.langchain4j.invocation.InvocationParameters;
import dev.langchain4j.invocation.LangChain4jManaged;
import dev.langchain4j.service.tool.ToolExecutionResult;
import dev.langchain4j.service.tool.ToolExecutor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.AbortTaskError;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.AbsAssistantTask;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.ResponseModel;
import org.talend.studio.ai.assistant.extension.model.AssistantRuntime;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.util.CommonUtils;

/**
 * Runs one tool method of an extension tool object. Arguments come from the LLM request, by
 * parameter name, except the ones the assistant fills: {@link AssistantRuntime} parameters are
 * taken from the runtime configuration (by key, or by type when the key is blank). The call is
 * shown to the task as a tool call (executing, then succeeded, failed or cancelled), is checked
 * for abort before and after it runs, and its thread is registered with the task while it runs so
 * an abort can interrupt it.
 */
public class StudioToolExecutor implements ToolExecutor {

	private final Object tool;
	private final Method method;
	private final AssistantRuntimeConfiguration runtimeConfig;

	public StudioToolExecutor(Object tool, Method method, AssistantRuntimeConfiguration runtimeConfig) {
		this.tool = tool;
		this.method = method;
		this.runtimeConfig = runtimeConfig;
	}

	@Override
	public String execute(ToolExecutionRequest request, Object memoryId) {
		return executeWithContext(request, InvocationContext.builder().chatMemoryId(memoryId).build()).resultText();
	}

	/**
	 * A failing tool gives an exception that the tool service turns into an error result for the
	 * LLM; an abort (an Error) goes up to stop the task.
	 */
	@Override
	public ToolExecutionResult executeWithContext(ToolExecutionRequest request, InvocationContext context) {
		Object[] args;
		try {
			args = prepareArguments(request, context);
		} catch (RuntimeException e) {
			throw new ToolArgumentsException(e);
		}
		Object result;
		try {
			result = execute(request.name(), request.arguments(), args);
		} catch (Error e) {
			throw e;
		} catch (Throwable e) {
			throw new ToolExecutionException(e);
		}
		return ToolExecutionResult.builder().result(result).resultText(toText(result)).build();
	}

	/**
	 * Runs the method with arguments already prepared. displayMethodName and displayArgs are what
	 * the task shows for the call.
	 */
	public Object execute(String displayMethodName, String displayArgs, Object... args) throws Throwable {
		AbsAssistantTask assistantTask = runtimeConfig.getAssistantTask();
		if (assistantTask != null) {
			assistantTask.checkAborted();
		}
		IToolExecutionListener toolListener = runtimeConfig.getToolExecutionListener();
		if (toolListener != null && toolListener.checkAborted()) {
			throw new AbortTaskError();
		}

		ResponseModel.ToolCallModel toolCallModel = ToolUtils.createToolCalling(
				ToolUtils.getToolLabel(tool.getClass(), method.getName()), displayMethodName, displayArgs);
		try {
			if (assistantTask != null) {
				assistantTask.getWorkerThreads().add(Thread.currentThread());
			}
			toolCallModel.setCallStatus(ResponseModel.CallStatus.executing);
			if (toolListener != null) {
				toolListener.beforeToolExecuting(toolCallModel);
			}

			Object result;
			try {
				result = method.invoke(tool, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}

			// A result that arrives after an abort is not reported as a success
			if (toolListener != null && toolListener.checkAborted()) {
				throw new AbortTaskError();
			}
			ToolUtils.markToolCallingFinished(toolCallModel, result);
			if (toolListener != null) {
				toolListener.onToolExecutionSucceed(toolCallModel);
			}
			return result;
		} catch (Throwable e) {
			if (e instanceof AbortTaskError) {
				ToolUtils.markToolCallingCancelled(toolCallModel, getErrorMessage(e));
			} else {
				toolCallModel.setCallStatus(ResponseModel.CallStatus.failed);
				toolCallModel.setCallStatusInfo(getErrorMessage(e));
			}
			if (toolListener != null) {
				toolListener.onToolExecutionFailed(toolCallModel);
			}
			throw e;
		} finally {
			if (assistantTask != null) {
				assistantTask.getWorkerThreads().remove(Thread.currentThread());
			}
		}
	}

	/**
	 * The method name in a tool specification name built by ExtensionToolSpecifications: what
	 * follows the last "__", or the whole name without it.
	 */
	public static String getMethodName(String toolSpecName) {
		int index = toolSpecName.lastIndexOf(ExtensionToolSpecifications.TOOL_NAME_SEPARATOR);
		if (index < 0) {
			return toolSpecName;
		}
		return toolSpecName.substring(index + ExtensionToolSpecifications.TOOL_NAME_SEPARATOR.length());
	}

	public static String getErrorMessage(Throwable e) {
		if (e instanceof InvocationTargetException && e.getCause() != null) {
			e = e.getCause();
		}
		return CommonUtils.retrieveMessageFromException(e);
	}

	private Object[] prepareArguments(ToolExecutionRequest request, InvocationContext context) {
		Map<String, Object> arguments = StringUtils.isBlank(request.arguments()) ? Map.of()
				: Json.fromJson(request.arguments(), Map.class);
		Parameter[] parameters = method.getParameters();
		Object[] args = new Object[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			Parameter parameter = parameters[i];
			Class<?> type = parameter.getType();
			AssistantRuntime assistantRuntime = parameter.getAnnotation(AssistantRuntime.class);
			if (assistantRuntime != null) {
				args[i] = StringUtils.isBlank(assistantRuntime.value())
						? runtimeConfig.getData(type, AssistantRuntimeConfiguration.SCOPE_TOOL)
						: runtimeConfig.getData(assistantRuntime.value(), AssistantRuntimeConfiguration.SCOPE_TOOL);
			} else if (parameter.isAnnotationPresent(ToolMemoryId.class)
					|| parameter.isAnnotationPresent(dev.langchain4j.agent.tool.ToolMemoryId.class)) {
				args[i] = context == null ? null : context.chatMemoryId();
			} else if (InvocationParameters.class.isAssignableFrom(type)) {
				args[i] = context == null ? null : context.invocationParameters();
			} else if (InvocationContext.class == type) {
				args[i] = context;
			} else if (LangChain4jManaged.class.isAssignableFrom(type)) {
				args[i] = context == null ? null : context.managedParameters().get(type);
			} else {
				String name = ExtensionToolSpecifications.parameterName(parameter);
				Object argument = arguments.get(name);
				if (argument != null) {
					args[i] = coerce(argument, type, parameter.getParameterizedType());
				} else if (type.isPrimitive()) {
					throw new IllegalArgumentException(
							"Required parameter \"%s\" of tool \"%s\" is missing".formatted(name, request.name()));
				}
			}
		}
		return args;
	}

	private static Object coerce(Object argument, Class<?> type, Type genericType) {
		if (type == String.class) {
			return argument instanceof String ? argument : Json.toJson(argument);
		}
		if (type.isEnum() && argument instanceof String value) {
			for (Object constant : type.getEnumConstants()) {
				if (((Enum<?>) constant).name().equalsIgnoreCase(value.strip())) {
					return constant;
				}
			}
			throw new IllegalArgumentException("\"%s\" is not one of %s".formatted(value, type.getSimpleName()));
		}
		return Json.fromJson(Json.toJson(argument), genericType);
	}

	private String toText(Object result) {
		if (method.getReturnType() == void.class) {
			return "Success";
		}
		if (result instanceof String text) {
			return text;
		}
		return Json.toJson(result);
	}
}
