/*
 * Builds langchain4j agent instances whose AI service carries Studio request and response
 * listeners and, if one is given, a tool search strategy. Callers set the strategy, runtime
 * configuration and agent definition through the fluent setters before build, because these values
 * are read only when build runs. build first replaces the superclass's derived agent arguments
 * with ones computed by StudioAgentUtils, then defers to the superclass. The protected build hook
 * then records the service context, applies the strategy and registers both listeners before the
 * normal build continues.
 */
package org.talend.studio.ai.assistant.extension.agent.reserved.utils;

import dev.langchain4j.agentic.agent.AgentBuilder;
import dev.langchain4j.agentic.planner.AgentArgument;
import dev.langchain4j.agentic.scope.DefaultAgenticScope;
import dev.langchain4j.service.AiServiceContext;
import dev.langchain4j.service.AiServices;
import dev.langchain4j.service.tool.search.ToolSearchStrategy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.reserved.agentic.StudioAiServiceRequestIssuedListener;
import org.talend.studio.ai.assistant.extension.agent.reserved.agentic.StudioAiServiceResponseReceivedListener;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;

/**
 * Extends the langchain4j AgentBuilder to add an optional tool search strategy, the Studio request
 * and response listeners, and Studio argument resolution.
 */
public class StudioAgentBuilder<T> extends AgentBuilder<T, StudioAgentBuilder<T>> {

    /**
     * Optional; when null the tool service keeps whatever strategy it already has.
     */
    private ToolSearchStrategy toolSearchStrategy;
    private AssistantRuntimeConfiguration runtimeConfig;
    /**
     * Together with runtimeConfig, this is passed to each listener; both stay null if never set.
     */
    private IAgentDefinition agentDefinition;
    /**
     * Captured in the build hook so callers can reach the service context after building.
     */
    private AiServiceContext context;

    public StudioAgentBuilder(final Class<T> agentServiceClass) {
        super(agentServiceClass);
    }

    public StudioAgentBuilder<T> toolSearchStrategy(final ToolSearchStrategy toolSearchStrategy) {
        this.toolSearchStrategy = toolSearchStrategy;
        return this;
    }

    public StudioAgentBuilder<T> runtimeConfig(final AssistantRuntimeConfiguration runtimeConfig) {
        this.runtimeConfig = runtimeConfig;
        return this;
    }

    public StudioAgentBuilder<T> agentDefinition(final IAgentDefinition agentDefinition) {
        this.agentDefinition = agentDefinition;
        return this;
    }

    @Override
    public T build() {
        // Arguments must be replaced before super.build reads them.
        setupArguments();
        return super.build();
    }

    /**
     * This reads the private AgentBuilder fields "arguments", "agenticMethod" and "defaultValues"
     * by name. If the library renames them, every build fails with a RuntimeException. The
     * computed list overwrites whatever arguments the superclass derived.
     */
    private void setupArguments() {
        try {
            Field argumentsField = AgentBuilder.class.getDeclaredField("arguments");
            argumentsField.setAccessible(true);
            Field agenticMethodField = AgentBuilder.class.getDeclaredField("agenticMethod");
            agenticMethodField.setAccessible(true);
            Field defaultValuesField = AgentBuilder.class.getDeclaredField("defaultValues");
            defaultValuesField.setAccessible(true);
            // StudioAgentUtils combines the agentic method's parameters with the builder's default
            // values to produce the argument list.
            List<AgentArgument> arguments = StudioAgentUtils.argumentsFromMethod((Method) agenticMethodField.get(this), (Map) defaultValuesField.get(this));
            argumentsField.set(this, arguments);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } 
    }

    /**
     * Null until the protected build hook has run.
     */
    public AiServiceContext getServiceContext() {
        return context;
    }
    
    @Override
    protected void build(DefaultAgenticScope agenticScope, AiServiceContext context, AiServices<T> aiServices) {
        // Stored first, so getServiceContext reflects this build even if a later step throws.
        this.context = context;
        if (this.toolSearchStrategy != null) {
            context.toolService.toolSearchStrategy(this.toolSearchStrategy);
        }
        // Both listeners are registered on aiServices before super.build continues with it, so
        // they are in place on the service it produces.
        aiServices.registerListener(new StudioAiServiceRequestIssuedListener(runtimeConfig, agentDefinition));
        aiServices.registerListener(new StudioAiServiceResponseReceivedListener(runtimeConfig, agentDefinition));
        super.build(agenticScope, context, aiServices);
    }
}
