/*
 * Builds planner-based supervisor agents whose invocation handler takes its arguments from
 * Studio's own argument resolution. builder validates the service class and obtains the agentic
 * method from it. build then uses reflection to replace the handler's private arguments list with
 * arguments derived from that method, and delegates to the superclass build.
 */
package org.talend.studio.ai.assistant.extension.agent.reserved.utils;

import dev.langchain4j.agentic.internal.AgentUtil;
import dev.langchain4j.agentic.internal.PlannerBasedInvocationHandler;
import dev.langchain4j.agentic.planner.AgentArgument;
import dev.langchain4j.agentic.planner.PlannerBasedServiceImpl;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.List;

public class StudioPlannerBasedSupervisorBuilder<T> extends PlannerBasedServiceImpl<T> {
    public StudioPlannerBasedSupervisorBuilder(Class agentServiceClass, Method agenticMethod) {
        super(agentServiceClass, agenticMethod);
    }

    public static <T> StudioPlannerBasedSupervisorBuilder<T> builder(Class<T> agentServiceClass) {
        return new StudioPlannerBasedSupervisorBuilder<T>(agentServiceClass,
                AgentUtil.validateAgentClass(agentServiceClass, false));
    }

    @Override
    public T build(InvocationHandler invocationHandler) {
        try {
            // Replace the handler's arguments with the ones resolved from the agentic method
            Field argumentsField = PlannerBasedInvocationHandler.class.getDeclaredField("arguments");
            argumentsField.setAccessible(true);
            List<AgentArgument> newArgs = StudioAgentUtils.argumentsFromMethod(this.agenticMethod);
            // The handler must be a PlannerBasedInvocationHandler. Otherwise this set fails, and
            // any reflection failure surfaces as a RuntimeException before super.build runs.
            argumentsField.set(invocationHandler, newArgs);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
        return super.build(invocationHandler);
    }
}
