package org.talend.studio.ai.assistant.extension.agent.reserved.utils;

import dev.langchain4j.agentic.Agent;
import dev.langchain4j.agentic.UntypedAgent;
import dev.langchain4j.agentic.agent.MissingArgumentException;
import dev.langchain4j.agentic.declarative.LoopCounter;
import dev.langchain4j.agentic.internal.AgentExecutor;
import dev.langchain4j.agentic.internal.AgentInvocationArguments;
import dev.langchain4j.agentic.internal.AgentInvoker;
import dev.langchain4j.agentic.internal.AgentUtil;
import dev.langchain4j.agentic.internal.InternalAgent;
import dev.langchain4j.agentic.internal.NonAiAgentInstance;
import dev.langchain4j.agentic.planner.AgentArgument;
import dev.langchain4j.agentic.scope.AgenticScope;
import dev.langchain4j.internal.Utils;
import dev.langchain4j.service.MemoryId;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.talend.studio.ai.assistant.AiAssistantConst;
import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.manual.ManualAgentExecute;
import org.talend.studio.ai.assistant.extension.agent.reserved.agentic.AgenticLogListener;
import org.talend.studio.ai.assistant.extension.model.AssistantRuntime;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.extension.tool.annotation.K;
import org.talend.studio.ai.assistant.extension.tool.annotation.TypedKey;
import org.talend.studio.ai.assistant.extension.tool.annotation.V;

/**
 * Studio counterpart of the langchain4j agentic AgentUtil. Argument names also come from the
 * project's {@link V} and {@link K}, and {@link AssistantRuntime} parameters are named
 * "@AssistantRuntime:" + key (or "@AssistantRuntime:!" + type name when the key is blank) and are
 * filled from the assistant runtime configuration of the agentic scope instead of the scope state.
 * Executors built here always invoke through a StudioMethodAgentInvoker.
 */
public class StudioAgentUtils {

    private static final Map<Class<?>, TypedKey<?>> TYPED_KEYS = new ConcurrentHashMap<>();

    private StudioAgentUtils() {
    }

    public static List<AgentArgument> argumentsFromMethod(Method method) {
        return argumentsFromMethod(method, Map.of());
    }

    public static List<AgentArgument> argumentsFromMethod(Method method, Map<String, Object> defaultValues) {
        if (method.getDeclaringClass() == UntypedAgent.class) {
            return List.of();
        }
        return Stream.of(method.getParameters()).map(p -> {
            String name = parameterName(p);
            Object defaultValue = defaultValues != null && defaultValues.containsKey(name) ? defaultValues.get(name)
                    : parameterDefaultValue(p);
            return new AgentArgument(p.getParameterizedType(), name, defaultValue);
        }).toList();
    }

    /**
     * Runtime arguments take their value from the runtime configuration: by key, or by type when
     * the name carries the omit flag. Every other argument is read from the scope state as the
     * library does, with its default value when the state has none.
     */
    public static AgentInvocationArguments agentInvocationArguments(AgenticScope agenticScope, List<AgentArgument> agentArguments)
            throws MissingArgumentException {
        AssistantRuntimeConfiguration runtimeConfig = AssistantRuntimeConfiguration.getRuntimeConfigFrom(agenticScope);
        Map<String, Object> runtimeArgs = new HashMap<>();
        for (AgentArgument argument : agentArguments) {
            String name = argument.name();
            if (!name.startsWith(AiAssistantConst.ASSISTANT_RUNTIME_ARG_NAME)) {
                continue;
            }
            Object value = null;
            if (runtimeConfig != null) {
                String key = name.substring(AiAssistantConst.ASSISTANT_RUNTIME_ARG_NAME.length());
                if (key.startsWith(AiAssistantConst.ASSISTANT_RUNTIME_ARG_NAME_OMIT)) {
                    value = runtimeConfig.getData(argument.rawType(), AssistantRuntimeConfiguration.SCOPE_AGENT);
                } else {
                    value = runtimeConfig.getData(key, AssistantRuntimeConfiguration.SCOPE_AGENT);
                }
            }
            runtimeArgs.put(name, value);
        }
        return AgentUtil.agentInvocationArguments(agenticScope, agentArguments, runtimeArgs);
    }

    /**
     * The executor of an AI agent or supervisor proxy, invoked through its {@link Agent} method.
     */
    public static AgentExecutor agentToExecutor(InternalAgent agent, AgentAttrs agentAttrs) {
        for (Method method : agent.getClass().getMethods()) {
            Optional<Method> agentMethod = Utils.getAnnotatedMethod(method, Agent.class);
            if (agentMethod.isPresent()) {
                return new AgentExecutor(StudioMethodAgentInvoker.fromMethod(agent, agentMethod.get(), agentAttrs), agent);
            }
        }
        throw new IllegalArgumentException("Agent executor not found for " + agentAttrs.agentDefinition().getId());
    }

    /**
     * The executor of a manual agent object, invoked through its single {@link ManualAgentExecute}
     * method. The agent is named after its definition id and reports to the given listener.
     */
    public static AgentExecutor studioNonAiAgentToExecutor(Object manualAgentObject, AgentAttrs agentAttrs,
            AgenticLogListener agenticLogListener) {
        Method method = AgentUtil.validateAgentClass(manualAgentObject.getClass(), true, ManualAgentExecute.class);
        IAgentDefinition agentDefinition = agentAttrs.agentDefinition();
        InternalAgent agentInstance = new NonAiAgentInstance(manualAgentObject.getClass(), agentDefinition.getId(),
                agentDefinition.getDescription(), method.getGenericReturnType(), null, false, argumentsFromMethod(method),
                agenticLogListener);
        return new AgentExecutor(StudioMethodAgentInvoker.fromMethod(agentInstance, method, agentAttrs), manualAgentObject);
    }

    static String parameterName(Parameter parameter) {
        if (parameter.isAnnotationPresent(MemoryId.class)) {
            return AgentUtil.MEMORY_ID_ARG_NAME;
        }
        if (parameter.isAnnotationPresent(LoopCounter.class)) {
            return AgentUtil.LOOP_COUNTER_ARG_NAME;
        }
        if (AgenticScope.class.isAssignableFrom(parameter.getType())) {
            return AgentUtil.AGENTIC_SCOPE_ARG_NAME;
        }
        String runtimeName = runtimeArgumentName(parameter);
        if (runtimeName != null) {
            return runtimeName;
        }
        String name = projectParameterName(parameter);
        if (name != null) {
            return name;
        }
        return AgentInvoker.parameterName(parameter);
    }

    /**
     * Null when the parameter has no {@link AssistantRuntime}.
     */
    static String runtimeArgumentName(Parameter parameter) {
        AssistantRuntime assistantRuntime = parameter.getAnnotation(AssistantRuntime.class);
        if (assistantRuntime == null) {
            return null;
        }
        if (StringUtils.isBlank(assistantRuntime.value())) {
            return AiAssistantConst.ASSISTANT_RUNTIME_ARG_NAME + AiAssistantConst.ASSISTANT_RUNTIME_ARG_NAME_OMIT
                    + parameter.getType().getName();
        }
        return AiAssistantConst.ASSISTANT_RUNTIME_ARG_NAME + assistantRuntime.value();
    }

    /**
     * The name given by the project's {@link V} or {@link K}, null without either.
     */
    static String projectParameterName(Parameter parameter) {
        V v = parameter.getAnnotation(V.class);
        if (v != null) {
            return v.value();
        }
        K k = parameter.getAnnotation(K.class);
        if (k != null) {
            return typedKey(k.value()).name();
        }
        return null;
    }

    private static Object parameterDefaultValue(Parameter parameter) {
        K k = parameter.getAnnotation(K.class);
        if (k != null) {
            return typedKey(k.value()).defaultValue();
        }
        dev.langchain4j.agentic.declarative.K libraryK = parameter.getAnnotation(dev.langchain4j.agentic.declarative.K.class);
        if (libraryK != null) {
            return AgentUtil.keyDefaultValue((Class) libraryK.value());
        }
        return null;
    }

    private static TypedKey<?> typedKey(Class<? extends TypedKey<?>> keyClass) {
        return TYPED_KEYS.computeIfAbsent(keyClass, c -> {
            try {
                return keyClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("TypedKey '" + keyClass.getName() + "' can't be created", e);
            }
        });
    }
}
