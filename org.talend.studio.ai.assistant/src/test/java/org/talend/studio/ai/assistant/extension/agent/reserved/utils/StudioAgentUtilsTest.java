/*
 * Checks how StudioAgentUtils turns Java methods into langchain4j agent arguments and executors.
 * The first test reads argument names off the extension agent interface. The second wraps a plain
 * object with a @ManualAgentExecute method as an executor, builds invocation arguments from a
 * DefaultAgenticScope and invokes it, so values written to the scope between calls change the
 * result.
 */
package org.talend.studio.ai.assistant.extension.agent.reserved.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.talend.studio.ai.assistant.extension.agent.ai.reserved.IExtensionAiAgent;
import org.talend.studio.ai.assistant.extension.agent.manual.IManualAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.manual.ManualAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.manual.ManualAgentExecute;
import org.talend.studio.ai.assistant.extension.agent.reserved.StreamingEventListenerDispatcher;
import org.talend.studio.ai.assistant.extension.tool.annotation.K;
import org.talend.studio.ai.assistant.extension.tool.annotation.TypedKey;
import org.talend.studio.ai.assistant.extension.tool.annotation.V;

import dev.langchain4j.agentic.agent.MissingArgumentException;
import dev.langchain4j.agentic.internal.AgentExecutor;
import dev.langchain4j.agentic.internal.AgentInvocationArguments;
import dev.langchain4j.agentic.planner.AgentArgument;
import dev.langchain4j.agentic.scope.AgenticScopeRegistry;
import dev.langchain4j.agentic.scope.DefaultAgenticScope;

class StudioAgentUtilsTest {

    /**
     * Typed key whose scope entry is named "Times", as the later scope write shows; its default of
     * 2 applies while the scope holds no value for it.
     */
    public static class Times implements TypedKey<Integer> {
        @Override
        public Integer defaultValue() {
            return 2;
        }
    }

    public static class Repeater {
        @ManualAgentExecute
        public String repeat(@V("text") String text, @K(Times.class) int times) {
            return text.repeat(times);
        }
    }

    @Test
    void agentArgumentsAreNamedByTheProjectAnnotations() {
        // Takes the first public method that reflection lists on the interface as the agent
        // method.
        Method execute = IExtensionAiAgent.class.getMethods()[0];
        // Parameters carrying the project's annotations get prefixed names and a plain parameter
        // keeps its own name; the list compares in order, so renaming or reordering on either side
        // breaks it.
        assertEquals(List.of("@MemoryId", "@AssistantRuntime:___AdditionalRequirements", "@AssistantRuntime:___SharedDataInAgentic",
                "@AssistantRuntime:___UserFocus", "request", "@AssistantRuntime:!dev.langchain4j.invocation.InvocationParameters"),
                StudioAgentUtils.argumentsFromMethod(execute).stream().map(AgentArgument::name).toList());
    }

    @Test
    void manualAgentRunsWithArgumentsFromTheScope() {
        IManualAgentDefinition definition = (IManualAgentDefinition) ManualAgentDefinition.builder().setId("agent_repeat")
                .setName("Repeat").setDescription("repeats").setManualAgentObject(new Repeater()).build();
        AgentExecutor executor = StudioAgentUtils.studioNonAiAgentToExecutor(definition.getManualAgentObject(),
                new AgentAttrs(new StreamingEventListenerDispatcher(), null, definition, null), null);
        // The executor's invoker is a StudioMethodAgentInvoker named by the definition id, not by
        // the display name "Repeat".
        StudioMethodAgentInvoker invoker = assertInstanceOf(StudioMethodAgentInvoker.class, executor.agentInvoker());
        assertEquals("agent_repeat", invoker.name());

        DefaultAgenticScope scope = new AgenticScopeRegistry("test").createEphemeralAgenticScope();
        // The new scope holds no "text", which has no default, so building arguments fails; once
        // "text" is written the same call succeeds.
        assertThrows(MissingArgumentException.class, () -> StudioAgentUtils.agentInvocationArguments(scope, invoker.arguments()));
        scope.writeState("text", "ab");
        // the typed key's default value fills "Times" until the scope holds one
        AgentInvocationArguments args = StudioAgentUtils.agentInvocationArguments(scope, invoker.arguments());
        // With times defaulted to 2, "ab".repeat(2) gives "abab".
        assertEquals("abab", invoker.invoke(scope, executor.agent(), args));
        // The value is written as the string "3", yet the int parameter receives 3, so
        // "ab".repeat(3) gives "ababab"; the arguments are built again from the scope before the
        // second call.
        scope.writeState("Times", "3");
        args = StudioAgentUtils.agentInvocationArguments(scope, invoker.arguments());
        assertEquals("ababab", invoker.invoke(scope, executor.agent(), args));
    }
}
