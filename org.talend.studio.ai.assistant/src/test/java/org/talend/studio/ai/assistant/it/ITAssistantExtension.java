/*
 * Registers one manual agent for the integration tests, placed under the tests' supervisor, whose
 * single execute method builds a greeting from its "name" argument. Other tests reach it by the
 * GREETER id, both through a supervisor plan and as the target of a batch question.
 */
package org.talend.studio.ai.assistant.it;

import java.util.List;

import org.talend.studio.ai.assistant.AssistantITSupport;
import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.manual.ManualAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.manual.ManualAgentExecute;
import org.talend.studio.ai.assistant.extension.register.AbsAssistantExtension;
import org.talend.studio.ai.assistant.extension.tool.annotation.V;

/**
 * The tests' assistant extension (fragment.xml): a manual agent under the global supervisor, which greets the name it
 * is given.
 */
public class ITAssistantExtension extends AbsAssistantExtension {

    /**
     * The agent id that plans and questions name to reach the greeter, so it must match the
     * agentName the tests send.
     */
    public static final String GREETER = "manual_it_greeter";

    @Override
    public List<IAgentDefinition> getAgentDefinitions() {
        return List.of(ManualAgentDefinition.builder().setId(GREETER).setName("Greeter")
                .setDescription("Greets the given name.\n").setManualAgentObject(new Greeter())
                .setParentSupervisorIds(List.of(AssistantITSupport.SUPERVISOR)).build());
    }

    public static class Greeter {

        @ManualAgentExecute
        public String greet(@V("name") String name) {
            return "Hello " + name + "!";
        }
    }
}
