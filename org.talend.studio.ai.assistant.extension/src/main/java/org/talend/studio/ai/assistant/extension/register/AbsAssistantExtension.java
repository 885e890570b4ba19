/*
 * Supplies an empty default for each definition getter of the assistant extension contract. A
 * subclass overrides only the getters for the kinds of definitions it contributes, and inherits an
 * empty result for the rest.
 */
package org.talend.studio.ai.assistant.extension.register;

import java.util.List;

import org.talend.studio.ai.assistant.extension.activation.IActivationDetectorDefinition;
import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.listener.IAgentListenerDefinition;
import org.talend.studio.ai.assistant.extension.knowledge.IKnowledgeDefinition;
import org.talend.studio.ai.assistant.extension.skill.ISkillDefinition;
import org.talend.studio.ai.assistant.extension.tool.IToolDefinition;

public abstract class AbsAssistantExtension implements IAssistantExtension {

    @Override
    public List<IKnowledgeDefinition> getKnowledgeDefinitions() {
        // List.of() gives an unmodifiable empty list, so a caller that adds to any of these
        // defaults gets UnsupportedOperationException.
        return List.of();
    }

    @Override
    public List<IToolDefinition> getToolDefinitions() {
        return List.of();
    }

    @Override
    public List<ISkillDefinition> getSkillDefinitions() {
        return List.of();
    }

    @Override
    public List<IAgentDefinition> getAgentDefinitions() {
        return List.of();
    }

    @Override
    public List<IActivationDetectorDefinition> getActivationDetectorDefinitions() {
        return List.of();
    }

    @Override
    public List<IAgentListenerDefinition> getAgentListenerDefinitions() {
        return List.of();
    }

    @Override
    public List<IRestorer> getRestorers() {
        return List.of();
    }

}
