package org.talend.studio.ai.assistant.extension.register.reserved;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.manual.ManualAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.manual.ManualAgentExecute;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantGlobalConfiguration;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantLoaders;
import org.talend.studio.ai.assistant.extension.model.reserved.DefaultRestorer;
import org.talend.studio.ai.assistant.extension.register.AbsAssistantExtension;
import org.talend.studio.ai.assistant.extension.register.IAssistantExtension;
import org.talend.studio.ai.assistant.extension.register.IRestorer;

class AssistantExtensionLoaderTest {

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
        new AssistantExtensionLoader().setupLoaders(config, List.of(failing, working));

        AssistantLoaders loaders = config.getLoaders();
        assertEquals(List.of("agent_echo"), loaders.getAllAgentIds());
        // a manual agent goes to the manual agent loader only
        assertNotNull(loaders.getManualAgentLoader().getManualAgentBuilderById("agent_echo"));
        assertNotNull(loaders.getRestorerLoader().getRestorer(DefaultRestorer.ID));
    }
}
