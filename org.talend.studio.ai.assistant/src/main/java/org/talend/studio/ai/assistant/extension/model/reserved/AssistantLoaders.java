/*
 * Groups one loader for each kind of extension contribution, all built together from one global
 * configuration. Agent queries are routed across the supervisor, AI and manual agent loaders: a
 * lookup by id stops at the first loader that knows it, while the id lists are gathered from all
 * three in that same order.
 */
package org.talend.studio.ai.assistant.extension.model.reserved;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.talend.studio.ai.assistant.extension.activation.reserved.ActivationDetectorLoader;
import org.talend.studio.ai.assistant.extension.agent.ai.reserved.AiAgentLoader;
import org.talend.studio.ai.assistant.extension.agent.listener.reserved.AgentListenerLoader;
import org.talend.studio.ai.assistant.extension.agent.manual.reserved.ManualAgentLoader;
import org.talend.studio.ai.assistant.extension.agent.reserved.AbsAgentLoader;
import org.talend.studio.ai.assistant.extension.agent.reserved.IAgentBuilder;
import org.talend.studio.ai.assistant.extension.agent.supervisor.reserved.SupervisorAgentLoader;
import org.talend.studio.ai.assistant.extension.knowledge.reserved.KnowledgeLoader;
import org.talend.studio.ai.assistant.extension.skill.reserved.SkillLoader;
import org.talend.studio.ai.assistant.extension.tool.reserved.ToolLoader;
import org.talend.studio.ai.assistant.service.FocusedItems;

/**
 * One loader per kind of contribution. Agents are spread over three loaders (supervisor, AI and
 * manual); the agent lookups here search them in that order.
 */
public class AssistantLoaders {

    private final KnowledgeLoader knowledgeLoader;

    private final ToolLoader toolLoader;

    private final SkillLoader skillLoader;

    private final SupervisorAgentLoader supervisorAgentLoader;

    private final AiAgentLoader aiAgentLoader;

    private final ManualAgentLoader manualAgentLoader;

    private final ActivationDetectorLoader activationDetectorLoader;

    private final AgentListenerLoader agentListenerLoader;

    private final RestorerLoader restorerLoader;

    /**
     * Every loader except the restorer loader receives the shared configuration; the restorer
     * loader keeps only its own map of restorers.
     */
    public AssistantLoaders(AssistantGlobalConfiguration config) {
        this.knowledgeLoader = new KnowledgeLoader(config);
        this.toolLoader = new ToolLoader(config);
        this.skillLoader = new SkillLoader(config);
        this.supervisorAgentLoader = new SupervisorAgentLoader(config);
        this.aiAgentLoader = new AiAgentLoader(config);
        this.manualAgentLoader = new ManualAgentLoader(config);
        this.activationDetectorLoader = new ActivationDetectorLoader(config);
        this.agentListenerLoader = new AgentListenerLoader(config);
        this.restorerLoader = new RestorerLoader();
    }

    /**
     * Null when no loader knows the id.
     */
    public IAgentBuilder getAgentBuilder(String id) {
        // The supervisor loader is asked first, so if two loaders ever held the same id the
        // supervisor builder would be returned and the others never consulted.
        IAgentBuilder agentBuilder = supervisorAgentLoader.getSupervisorAgentBuilder(id);
        if (agentBuilder == null) {
            agentBuilder = aiAgentLoader.getAgentBuilderById(id);
        }
        if (agentBuilder == null) {
            agentBuilder = manualAgentLoader.getManualAgentBuilderById(id);
        }
        return agentBuilder;
    }

    /**
     * A plain concatenation in supervisor, AI, manual order; unlike the recommended ids, an id
     * present in two loaders would appear twice here.
     */
    public List<String> getAllAgentIds() {
        List<String> ids = new ArrayList<>();
        ids.addAll(supervisorAgentLoader.getAllAgentIds());
        ids.addAll(aiAgentLoader.getAllAgentIds());
        ids.addAll(manualAgentLoader.getAllAgentIds());
        return ids;
    }

    /**
     * Union of what the three agent loaders recommend, each id once.
     */
    public List<String> calculateRecommendedAgentIds(FocusedItems focusedItems) {
        // The linked set drops repeats but keeps first-seen order: supervisor recommending [s, a]
        // and AI recommending [a, b] gives [s, a, b].
        Set<String> ids = new LinkedHashSet<>();
        // This fixed list order is what puts supervisor recommendations ahead of the others in the
        // result.
        for (AbsAgentLoader loader : List.of(supervisorAgentLoader, aiAgentLoader, manualAgentLoader)) {
            List<String> loaderIds = loader.calculateRecommendedAgentIds(focusedItems);
            // A loader that returns null contributes nothing instead of failing the whole union.
            if (loaderIds != null) {
                ids.addAll(loaderIds);
            }
        }
        // A fresh list is returned, so callers may change it without touching the set.
        return new ArrayList<>(ids);
    }

    public KnowledgeLoader getKnowledgeLoader() {
        return knowledgeLoader;
    }

    public ToolLoader getToolLoader() {
        return toolLoader;
    }

    public SkillLoader getSkillLoader() {
        return skillLoader;
    }

    public SupervisorAgentLoader getSupervisorAgentLoader() {
        return supervisorAgentLoader;
    }

    public AiAgentLoader getAiAgentLoader() {
        return aiAgentLoader;
    }

    public ManualAgentLoader getManualAgentLoader() {
        return manualAgentLoader;
    }

    public ActivationDetectorLoader getActivationDetectorLoader() {
        return activationDetectorLoader;
    }

    public AgentListenerLoader getAgentListenerLoader() {
        return agentListenerLoader;
    }

    public RestorerLoader getRestorerLoader() {
        return restorerLoader;
    }
}
