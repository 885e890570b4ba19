/*
 * Registers AI agent builders by id and indexes each one under every parent id it declares,
 * whether a supervisor, agent or skill. loadAgent creates a builder only for an id not yet seen
 * and returns the cached one otherwise, so the parent index is filled once per agent. The other
 * lookups read these two maps.
 */
package org.talend.studio.ai.assistant.extension.agent.ai.reserved;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.ai.IAiAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.reserved.AbsAgentLoader;
import org.talend.studio.ai.assistant.extension.agent.reserved.IAgentBuilder;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantGlobalConfiguration;
import org.talend.studio.ai.assistant.service.FocusedItems;

public class AiAgentLoader extends AbsAgentLoader {

    /**
     * Agent id to its builder, filled by loadAgent.
     */
    private Map<String, AiAgentBuilder> agentBuilders = new HashMap<>();
    /**
     * Parent id to the child agent builders that name it, in load order per parent.
     */
    private Map<String, Set<IAgentBuilder>> childAgentForParent = new HashMap<>();

    public AiAgentLoader(final AssistantGlobalConfiguration config) {
        super(config);
    }

    /**
     * Concatenates supervisor, agent and skill parent ids, skipping null lists. Repeated ids are
     * kept here, but the per-parent set absorbs them.
     */
    private static List<String> getParentIds(final AiAgentBuilder loadedAb) {
        final List<String> parentIds = new LinkedList<>();
        final List<String> parentSupervisorIds = loadedAb.getParentSupervisorIds();
        if (parentSupervisorIds != null) {
            parentIds.addAll(parentSupervisorIds);
        }
        final List<String> parentAgentIds = loadedAb.getParentAgentIds();
        if (parentAgentIds != null) {
            parentIds.addAll(parentAgentIds);
        }
        final List<String> parentSkillIds = loadedAb.getParentSkillIds();
        if (parentSkillIds != null) {
            parentIds.addAll(parentSkillIds);
        }
        return parentIds;
    }

    @Override
    public AiAgentBuilder loadAgent(final IAgentDefinition definition) {
        final IAiAgentDefinition agentDefinition = (IAiAgentDefinition) definition;
        // Already loaded ids return the cached builder without re-indexing parents.
        AiAgentBuilder loadedAb = agentBuilders.getOrDefault(agentDefinition.getId(), null);
        if (loadedAb == null) {
            loadedAb = new AiAgentBuilder(this.getConfig(), agentDefinition);

            final List<String> parentIds = AiAgentLoader.getParentIds(loadedAb);
            for (final String parentId : parentIds) {
                Set<IAgentBuilder> builders = childAgentForParent.getOrDefault(parentId, null);
                if (builders == null) {
                    builders = new LinkedHashSet<>();
                    childAgentForParent.put(parentId, builders);
                }

                builders.add(loadedAb);
            }

            // put returns the previous builder for this id; a non-null result raises a
            // RuntimeException naming both ids.
            final AiAgentBuilder duplicatedOne = agentBuilders.put(agentDefinition.getId(), loadedAb);
            if (duplicatedOne != null) {
                throw new RuntimeException(
                        "Duplicate agent definition found!\n- %s\n- %s".formatted(agentDefinition.getId(), duplicatedOne.getId()));
            }
            return loadedAb;
        }
        return loadedAb;
    }

    @Override
    public List<String> calculateRecommendedAgentIds(final FocusedItems focusedItems) {
        // Every loaded builder is a candidate.
        return this.calculateRecommendedAgentIds(focusedItems, agentBuilders.values());
    }

    public Set<IAgentBuilder> getChildAgentsForParent(final String id) {
        // An unknown id yields the immutable empty set, so callers must not add to the result.
        return this.childAgentForParent.getOrDefault(id, Collections.emptySet());
    }

    public AiAgentBuilder getAgentBuilderById(final String id) {
        // Returns null for an id that was never loaded.
        return this.agentBuilders.get(id);
    }

    public List<String> getAllAgentIds() {
        // A new list, so callers can change it without touching the registry; its order follows
        // the HashMap, not load order.
        return new ArrayList<>(this.agentBuilders.keySet());
    }

}
