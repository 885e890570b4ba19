/*
 * Helpers that resolve display labels for tool methods, create and update ToolCallModel records,
 * and build a ToolProvider over a fixed map of tool specifications to their owning objects. The
 * provider rebuilds its result only when the agent's forbidden tool prefixes change. On each
 * rebuild it wraps every allowed method in a StudioToolExecutor and collects the names marked for
 * immediate return. findMethod links each specification back to its method by name, and that
 * method's @Tool annotation supplies the return behaviour and the label.
 */
package org.talend.studio.ai.assistant.extension.tool.reserved;

import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.invocation.InvocationParameters;
import dev.langchain4j.service.AiServiceContext;
import dev.langchain4j.service.IllegalConfigurationException;
import dev.langchain4j.service.tool.ToolProvider;
import dev.langchain4j.service.tool.ToolProviderRequest;
import dev.langchain4j.service.tool.ToolProviderResult;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.studio.ai.assistant.extension.agent.reserved.AgentOptions;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.ResponseModel;
import org.talend.studio.ai.assistant.extension.agent.reserved.utils.AgentAttrs;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.extension.tool.annotation.ReturnBehavior;
import org.talend.studio.ai.assistant.extension.tool.annotation.Tool;
import org.talend.studio.ai.assistant.i18n.Messages;
import org.talend.studio.ai.assistant.pref.CommonAiPreferences;

public class ToolUtils {
	
	public static String getToolLabel(Class<?> toolClass, String methodName) {
		String label = methodName;
		
		try {
			Method theMethod = null;
			// With overloads, the last matching method seen in this loop wins.
			for (Method method : toolClass.getDeclaredMethods()) {
				if (method.getName().equals(methodName)) {
					theMethod = method;
				}
			}
			if (theMethod == null) throw new IllegalArgumentException(String.format("Method '%s' is not found in class '%s'", methodName, toolClass.getName()));
			
			Tool annotation = theMethod.getAnnotation(Tool.class);
			if (annotation != null) {
				label = annotation.name();
				// A blank name means the label comes from the annotation's bundle and key, in the
				// preferred language or else the JVM default locale.
				if (StringUtils.isBlank(label)) {
					String bundle = annotation.nameBundle();
					Locale locale = CommonAiPreferences.get().getLang();
					if (locale == null) locale = Locale.getDefault();
					String key = annotation.nameKey();
					label = Messages.getStringFromBundle(bundle, key, locale, toolClass.getClassLoader());
				}
			}
		} catch (Throwable e) {
			ExceptionHandler.process(e);
		}
		
		return label;
	}
	
	public static ResponseModel.ToolCallModel createToolCalling(Class<?> clazz, String functionName, String arguments) {
		// The recorded name is the simple class name plus the method name, for example
		// MyTools.run, while the label comes from getToolLabel.
		String fullName = clazz.getSimpleName() + "." + functionName;
		ResponseModel.ToolCallModel currentToolCallModel = new ResponseModel.ToolCallModel(String.valueOf(System.currentTimeMillis()), fullName, getToolLabel(clazz, functionName));
		currentToolCallModel.setArguments(arguments);
		
		return currentToolCallModel;
	}
	
	public static ResponseModel.ToolCallModel createToolCalling(String label, String functionName, String arguments) {
		ResponseModel.ToolCallModel currentToolCallModel = new ResponseModel.ToolCallModel(String.valueOf(System.currentTimeMillis()), functionName, label);
		currentToolCallModel.setArguments(arguments);
		
		return currentToolCallModel;
	}
	
	public static void markToolCallingFinished(ResponseModel.ToolCallModel toolCallModel, Object result) {
		toolCallModel.setCallStatus(ResponseModel.CallStatus.succeed);
		toolCallModel.setCallStatusInfo(result);
	}
	
	public static void markToolCallingCancelled(ResponseModel.ToolCallModel toolCallModel, Object result) {
		toolCallModel.setCallStatus(ResponseModel.CallStatus.cancelled);
		toolCallModel.setCallStatusInfo(result);
	}
	
	/**
	 * Unlike the other mark methods, this stores the Throwable itself as the status info.
	 */
	public static void markToolCallingError(ResponseModel.ToolCallModel toolCallModel, Throwable e) {
		toolCallModel.setCallStatus(ResponseModel.CallStatus.failed);
		toolCallModel.setCallStatusInfo(e);
	}
	
	public static ToolProvider createToolProvider(AssistantRuntimeConfiguration runtimeConfiguration, Map<ToolSpecification, Object> allToolSpecifications, Supplier<AiServiceContext> contextSupplier) {
		ToolProvider toolProvider = new ToolProvider() {
			// Prefixes and result from the last build; both persist across calls to this provider
			// instance.
			private Set<String> cachedForbiddenToolPrefixes = Collections.emptySet();
			private ToolProviderResult result;
			
			@Override
	        public ToolProviderResult provideTools(ToolProviderRequest request) {
				// With no agent_attrs or no options the forbidden set is empty, so every tool is
				// offered.
				Set<String> forbiddenToolPrefixes = Collections.emptySet();
				
				InvocationParameters invocationParameters = request.invocationParameters();
				if (invocationParameters != null) {
					AgentAttrs agentAttrs = (AgentAttrs) invocationParameters.get("agent_attrs");
					if (agentAttrs != null) {
						AgentOptions agentOptions = agentAttrs.agentOptions();
						if (agentOptions != null) {
							forbiddenToolPrefixes = agentOptions.getForbiddenToolPrefixes();
						}
					}
				}
				
				// Rebuild only when the forbidden prefixes changed since the last call
				boolean rebuild = false;
				Set<String> checkSet = new HashSet<>(forbiddenToolPrefixes);
				checkSet.removeAll(cachedForbiddenToolPrefixes);
				// Rebuilds on first use or when the sets differ. For example, cached {a,b} and new
				// {a,c} have equal sizes but checkSet is {c}, so it rebuilds; cached {a} and new
				// {a} reuse the result.
				if (result == null || cachedForbiddenToolPrefixes.size() != forbiddenToolPrefixes.size() || !checkSet.isEmpty()) {
					rebuild = true;
					cachedForbiddenToolPrefixes = forbiddenToolPrefixes;
				}
				
				if (rebuild) {
					Set<String> immediateReturnToolNames = new HashSet<>();
					
					ToolProviderResult.Builder builder = ToolProviderResult.builder();
					for (Map.Entry<ToolSpecification, Object> entry : allToolSpecifications.entrySet()) {
						ToolSpecification toolSpec = entry.getKey();
						String name = toolSpec.name();
						
						// A tool is dropped when its name starts with any forbidden prefix; for
						// example, the prefix job_ hides job_run.
						if (cachedForbiddenToolPrefixes.stream().anyMatch(name::startsWith)) {
							continue;
						}
						
						Object toolObj = entry.getValue();
						Method methodToInvoke = findMethod(toolObj, toolSpec);
						Tool toolConfig = methodToInvoke.getAnnotation(Tool.class);
						// findMethod returns the first declared method with the name, so an
						// overload without @Tool ends up here.
						if (toolConfig == null) throw new IllegalConfigurationException("The tool function name should be unique in your class.");
						
						if (ReturnBehavior.IMMEDIATE == toolConfig.returnBehavior()) {
							immediateReturnToolNames.add(name);
						}
						
						StudioToolExecutor executor = new StudioToolExecutor(toolObj, methodToInvoke, runtimeConfiguration);
						builder.add(toolSpec, executor);
					}
					
					builder.immediateReturnToolNames(immediateReturnToolNames);
					
					// The immediate-return names are also handed to the service context's tool
					// service, with no executors.
					if (contextSupplier != null) contextSupplier.get().toolService.tools(Map.of(), immediateReturnToolNames);
					
					result = builder.build();
				}
				
				return result;
			}
		};
		
		return toolProvider;
	}
	
	public static Method findMethod(Object object, ToolSpecification toolSpecification) {
        String requestedMethodName = StudioToolExecutor.getMethodName(toolSpecification.name());
        // Matches by name only and returns the first declared method; parameter types are not
        // compared.
        for (Method method : object.getClass().getDeclaredMethods()) {
            if (method.getName().equals(requestedMethodName)) {
                return method;
            }
        }
        throw new IllegalArgumentException(String.format("Method '%s' is not found in object '%s'", requestedMethodName, object.getClass().getName()));
    }
	
}
