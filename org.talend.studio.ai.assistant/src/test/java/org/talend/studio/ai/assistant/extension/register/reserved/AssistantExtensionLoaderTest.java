/*
 * Checks how AssistantExtensionLoader fills the loaders of an AssistantGlobalConfiguration from a
 * list of extensions. One test shows that an extension throwing while its agents are read is
 * passed over, while the next one still registers its manual agent and restorer. The other shows
 * that knowledge definitions inlining each other, and supervisors naming each other as children,
 * still build, with each cycle cut rather than followed without end.
 */
package org.talend.studio.ai.assistant.extension.register.reserved;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.manual.ManualAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.manual.ManualAgentExecute;
import org.talend.studio.ai.assistant.extension.agent.supervisor.SupervisorAgentDefinition;
import org.talend.studio.ai.assistant.extension.knowledge.IKnowledgeDefinition;
import org.talend.studio.ai.assistant.extension.knowledge.KnowledgeDefinition;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantGlobalConfiguration;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantLoaders;
import org.talend.studio.ai.assistant.extension.model.reserved.DefaultRestorer;
import org.talend.studio.ai.assistant.extension.register.AbsAssistantExtension;
import org.talend.studio.ai.assistant.extension.register.IAssistantExtension;
import org.talend.studio.ai.assistant.extension.register.IRestorer;

class AssistantExtensionLoaderTest {

    /**
     * Manual agent that returns its request unchanged; a definition built on it is enough for the
     * loader to register an agent.
     */
    public static class Echo {
        @ManualAgentExecute
        public String echo(String request) {
            return request;
        }
    }

    @Test
    void aFailingExtensionDoesNotStopTheOthers() {
        IAssistantExtension failing = new AbsAssistantExtension() {
            @Override
            public List<IAgentDefinition> getAgentDefinitions() {
                // Thrown when the loader asks for the agents, before any definition of this
                // extension is seen.
                throw new IllegalStateException("broken extension");
            }
        };
        IAssistantExtension working = new AbsAssistantExtension() {
            @Override
            public List<IAgentDefinition> getAgentDefinitions() {
                return List.of(ManualAgentDefinition.builder().setId("agent_echo").setName("Echo").setDescription("echoes")
                        .setManualAgentObject(new Echo())
                        .build());
            }

            @Override
            public List<IRestorer> getRestorers() {
                return List.of(new DefaultRestorer());
            }
        };
        AssistantGlobalConfiguration config = new AssistantGlobalConfiguration();
        // The failing extension comes first, so the working one is registered only if the loader
        // carries on after the exception.
        new AssistantExtensionLoader().setupLoaders(config, List.of(failing, working));

        AssistantLoaders loaders = config.getLoaders();
        // Only the working extension's agent is listed.
        assertEquals(List.of("agent_echo"), loaders.getAllAgentIds());
        // a manual agent goes to the manual agent loader only
        assertNotNull(loaders.getManualAgentLoader().getManualAgentBuilderById("agent_echo"));
        // The restorer returned next to the agent is registered under its id.
        assertNotNull(loaders.getRestorerLoader().getRestorer(DefaultRestorer.ID));
    }

    @Test
    void knowledgesAndSupervisorsReferringToEachOtherStillBuild() {
        IAssistantExtension extension = new AbsAssistantExtension() {
            @Override
            public List<IKnowledgeDefinition> getKnowledgeDefinitions() {
                // k_a inlines k_b and k_b inlines k_a, a cycle of two.
                return List.of(inlining("k_a", "k_b"), inlining("k_b", "k_a"));
            }

            @Override
            public List<IAgentDefinition> getAgentDefinitions() {
                // Each supervisor names the other as its child supervisor.
                return List.of(supervisor("supervisor_a", "supervisor_b"), supervisor("supervisor_b", "supervisor_a"));
            }
        };
        AssistantGlobalConfiguration config = new AssistantGlobalConfiguration();
        new AssistantExtensionLoader().setupLoaders(config, List.of(extension));
        AssistantLoaders loaders = config.getLoaders();

        // The resolved content of k_a holds the text of k_b in place of its placeholder, so the
        // inlining ran despite the cycle.
        assertTrue(loaders.getKnowledgeLoader().getKnowledgeById("k_a").getResource().content().contains("content of k_b"));
        Map<String, Object> details = loaders.getSupervisorAgentLoader().getSupervisorAgentBuilder("supervisor_a")
                .buildAgentDetails();
        // The details of supervisor_a give supervisor_b, as a map, as its first child supervisor.
        Map<?, ?> child = (Map<?, ?>) ((List<?>) details.get("childSupervisor")).get(0);
        assertEquals("supervisor_b", child.get("id"));
        // The child of supervisor_b, which leads back to supervisor_a, comes out as one empty map;
        // this is where the cycle is cut.
        assertEquals(List.of(Map.of()), child.get("childSupervisor"));
    }

    /**
     * Knowledge whose content ends in the {{InlineKnowledge}} placeholder and names one other
     * knowledge to inject there.
     */
    private static IKnowledgeDefinition inlining(String id, String inlinedId) {
        return KnowledgeDefinition.builder().setResourceId(id).setSimpleDescription(id)
                .setContentSupplier(() -> "content of " + id + " {{InlineKnowledge}}")
                .setChildKnowledgesForPromptInjection(List.of(inlinedId)).build();
    }

    /**
     * Supervisor with empty rules and a single child supervisor.
     */
    private static IAgentDefinition supervisor(String id, String childId) {
        return SupervisorAgentDefinition.builder().setId(id).setName(id).setDescription(id).setRulesSupplier(() -> "")
                .setChildSupervisorIds(List.of(childId)).build();
    }
}
