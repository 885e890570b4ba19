package org.talend.studio.ai.assistant.extension.agent.reserved.utils;

import dev.langchain4j.agentic.internal.AgenticParameterNameResolver;
import dev.langchain4j.service.ParameterNameResolver;

import java.lang.reflect.Parameter;

import org.talend.studio.ai.assistant.extension.model.AssistantRuntime;
import org.talend.studio.ai.assistant.extension.tool.annotation.K;
import org.talend.studio.ai.assistant.extension.tool.annotation.V;

/**
 * Parameter names for langchain4j AI services and agents that also honour the project's {@link V}
 * and {@link K}, so the agent interfaces can name their prompt variables with them. Other
 * parameters are named as the langchain4j agentic resolver does; a parameter that only carries
 * {@link AssistantRuntime} gets its runtime argument name, as in StudioAgentUtils. Registered as
 * the ParameterNameResolver service of the bundle (META-INF/services).
 */
public class StudioParameterNameResolver implements ParameterNameResolver {

    private final ParameterNameResolver agenticResolver = new AgenticParameterNameResolver();

    @Override
    public boolean hasVariableName(Parameter parameter) {
        return getVariableName(parameter) != null;
    }

    @Override
    public String getVariableName(Parameter parameter) {
        String name = StudioAgentUtils.projectParameterName(parameter);
        if (name == null) {
            name = agenticResolver.getVariableName(parameter);
        }
        if (name == null) {
            name = StudioAgentUtils.runtimeArgumentName(parameter);
        }
        return name;
    }
}
