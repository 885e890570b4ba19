package org.talend.studio.ai.assistant.extension.agent.supervisor;

import java.util.List;

import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;

public interface ISupervisorAgentDefinition extends IAgentDefinition {
    /**
     * Raw rules; in AbsSupervisorAgentDefinition, the template in which getPrompt fills
     * {{commonPrompt}} and {{resourcesIndex}}.
     */
    String getPlannerRules();

    /**
     * (Recommended) Provide the dynamic part of the prompt (excluded ingredients retrieval)
     * @param reusedKnowledgesForPrompt content filled in as the basic instructions
     * @param allLazyLoadingRefKnowledgesIntro content filled in as the resources index
     * @return the prompt
     */
    String getPrompt(String reusedKnowledgesForPrompt, String allLazyLoadingRefKnowledgesIntro);

    /**
     * May be null when no parent was set.
     */
    List<String> getParentSupervisorIds();

    List<String> getChildSupervisorIds();
    List<String> getChildAgentIds();
    List<String> getReferenceKnowledgesForPrompt();

    /**
     * In AbsSupervisorAgentDefinition, returns the ids set through setKnowledgeIds.
     */
    List<String> getKnowledgeDefinitions();

}
