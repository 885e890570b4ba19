package org.talend.studio.ai.assistant.extension.register;

import java.util.List;

import org.talend.studio.ai.assistant.extension.activation.IActivationDetectorDefinition;
import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.listener.IAgentListenerDefinition;
import org.talend.studio.ai.assistant.extension.knowledge.IKnowledgeDefinition;
import org.talend.studio.ai.assistant.extension.skill.ISkillDefinition;
import org.talend.studio.ai.assistant.extension.tool.IToolDefinition;

/**
 * Entry point through which one extension hands its definitions to the assistant, grouped by kind.
 * Implementations that extend AbsAssistantExtension inherit empty lists for every kind they do not
 * override. They need to implement only the getters for what they contribute.
 */
public interface IAssistantExtension {

    /**
     * Each knowledge is a block of information that can be used to build the prompt, possibly with placeholders.
     * 
     * @return a group of Knowledge Definitions
     */
    List<IKnowledgeDefinition> getKnowledgeDefinitions();

    /**
     * Tool definitions provide the structure for different classes of Tool.
     * 
     * @return a list of tool definitions
     */
    List<IToolDefinition> getToolDefinitions();

    /**
     * @return a list of skill definitions
     */
    List<ISkillDefinition> getSkillDefinitions();

    /**
     *
     * @return a list of agent definitions
     */
    List<IAgentDefinition> getAgentDefinitions();

    /**
     * @return a list of agent listeners
     */
    List<IAgentListenerDefinition> getAgentListenerDefinitions();

    /**
     *
     * @return a list of activation detectors
     */
    List<IActivationDetectorDefinition> getActivationDetectorDefinitions();

    /**
     *
     * @return the list of IRestorer
     */
    List<IRestorer> getRestorers();

}
