/*
 * Contract for a skill. It gives the skill's id, name, description and related id lists, and
 * builds a prompt from four caller-supplied sections.
 */
package org.talend.studio.ai.assistant.extension.skill;

import java.util.List;

public interface ISkillDefinition {

    List<String> getParentSkillIds();

    List<String> getParentAgentIds();

    String getId();

    String getName();

    String getDescription();

    /**
     * The shown implementation treats a null argument as an empty section.
     */
    String getPrompt(final String reusedKnowledgesForPrompt, final String refSkillsIntro,
            final String allLazyLoadingRefKnowledgesIntro, final String otherRequirement);

    List<String> getReferenceKnowledgesForPrompt();

    List<String> getKnowledgeDefinitions();

    List<String> getToolDefinitions();

    List<String> getChildSkillDefinitions();

}
