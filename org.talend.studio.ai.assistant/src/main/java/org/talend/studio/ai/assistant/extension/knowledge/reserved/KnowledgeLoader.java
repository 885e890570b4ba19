/*
 * Registry of knowledge builders, keyed both by knowledge id and by resource id. It also keeps
 * four reverse indexes from a parent id to the builders that name it as parent knowledge or parent
 * skill, each in a plain and a prompt injection variant. loadKnowledge fills all of these in one
 * step, and KnowledgeBuilder later reads them back through the getters to find its children.
 */
package org.talend.studio.ai.assistant.extension.knowledge.reserved;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talend.studio.ai.assistant.extension.knowledge.IKnowledgeDefinition;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantGlobalConfiguration;

public class KnowledgeLoader {

    private final AssistantGlobalConfiguration config;

    /**
     * knowledge id - knowledgeBuilder
     */
    private final Map<String, KnowledgeBuilder> knowledges;

    /**
     * resource id - knowledgeBuilder
     */
    private final Map<String, KnowledgeBuilder> knowledgesResourceIdMap;

    /**
     * Each map goes from a parent id to the builders that declare it in the matching parent list
     * of their definition, kept in registration order.
     */
    private final Map<String, Set<KnowledgeBuilder>> subBuildersForKnowledge;
    private final Map<String, Set<KnowledgeBuilder>> subBuildersForSkill;
    private final Map<String, Set<KnowledgeBuilder>> subBuildersForSkillPromptInjection;
    private final Map<String, Set<KnowledgeBuilder>> subBuildersForKnowledgePromptInjection;

    public KnowledgeLoader(AssistantGlobalConfiguration config) {
        this.config = config;
        knowledges = new HashMap<>();
        knowledgesResourceIdMap = new HashMap<>();
        this.subBuildersForKnowledge = new HashMap<>();
        this.subBuildersForSkill = new HashMap<>();
        this.subBuildersForSkillPromptInjection = new HashMap<>();
        this.subBuildersForKnowledgePromptInjection = new HashMap<>();
    }

    public KnowledgeBuilder loadKnowledge(final IKnowledgeDefinition knowledgeDefinition) {
        // Loading is idempotent by id: a second definition with an already known id is ignored,
        // and the first builder is returned.
        KnowledgeBuilder loadedKi = knowledges.getOrDefault(knowledgeDefinition.getId(), null);
        if (loadedKi == null) {
            // A new id whose resource id is already taken by another builder is rejected with a
            // RuntimeException naming both ids, before anything is registered.
            KnowledgeBuilder duplicatedOne = knowledgesResourceIdMap.get(knowledgeDefinition.getResourceId());
            if (duplicatedOne != null) {
                throw new RuntimeException("Duplicate knowledge definition found!" + "\n- %s".formatted(knowledgeDefinition.getId()) + "\n- %s".formatted(duplicatedOne.getId()));
            }
            loadedKi = new KnowledgeBuilder(config, knowledgeDefinition);
            knowledges.put(knowledgeDefinition.getId(), loadedKi);


            final List<String> parentIds = loadedKi.getParentKnowledgeIds();
            buildAppendMap(loadedKi, parentIds, subBuildersForKnowledge);

            final List<String> parentSkillIds = loadedKi.getParentSkillIds();
            buildAppendMap(loadedKi, parentSkillIds, subBuildersForSkill);

            final List<String> parentSkillIdsForPromptInjection = loadedKi.getParentSkillIdsForPromptInjection();
            buildAppendMap(loadedKi, parentSkillIdsForPromptInjection, subBuildersForSkillPromptInjection);

            final List<String> parentKnowledgeIdsForPromptInjection = loadedKi.getParentKnowledgeIdsForPromptInjection();
            buildAppendMap(loadedKi, parentKnowledgeIdsForPromptInjection, subBuildersForKnowledgePromptInjection);

            // The resource id entry is written last, after the reverse indexes.
            knowledgesResourceIdMap.put(knowledgeDefinition.getResourceId(), loadedKi);

        }
        return loadedKi;
    }

    private void buildAppendMap(final KnowledgeBuilder loadedKi, final List<String> parentIds, final Map<String, Set<KnowledgeBuilder>> builderMap) {
        if (parentIds == null || parentIds.isEmpty()) {
            return;
        }
        for (final String parentId : parentIds) {
            // Each parent id gets its own set, created on first use. If a parent id is repeated in
            // the list, the builder is still added only once, because the set drops duplicates.
            Set<KnowledgeBuilder> builders = builderMap.getOrDefault(parentId, null);
            if (builders == null) {
                builders = new LinkedHashSet<>();
                builderMap.put(parentId, builders);
            }
            builders.add(loadedKi);
        }
    }

    public KnowledgeBuilder getKnowledgeForPath(final String resourceId) {
        return knowledgesResourceIdMap.get(resourceId);
    }

    public KnowledgeBuilder getKnowledgeById(final String id) {
        return knowledges.get(id);
    }

    /**
     * Returns the live internal set when the parent has children, or an immutable empty set
     * otherwise.
     */
    public Set<KnowledgeBuilder> getSubKnowledgesForKnowledge(final String knowledgeId) {
        return subBuildersForKnowledge.getOrDefault(knowledgeId, Collections.emptySet());
    }

    public Set<KnowledgeBuilder> getSubKnowledgesForSkill(final String skillId) {
        return subBuildersForSkill.getOrDefault(skillId, Collections.emptySet());
    }

    public Set<KnowledgeBuilder> getSubKnowledgesForSkillPromptInjection(final String skillId) {
        return subBuildersForSkillPromptInjection.getOrDefault(skillId, Collections.emptySet());
    }

    public Set<KnowledgeBuilder> getSubKnowledgesForKnowledgePromptInjection(final String knowledgeId) {
        return subBuildersForKnowledgePromptInjection.getOrDefault(knowledgeId, Collections.emptySet());
    }

    /**
     * Returns a live view of the id map's values, in no particular order.
     */
    public Collection<KnowledgeBuilder> getAllKnowledges() {
        return knowledges.values();
    }

    /**
     * Forces each builder to create and cache its resource; the content itself is still produced
     * only when read.
     */
    public Collection<LazySkillResource> getAllResources() {
        final List<LazySkillResource> resources = new LinkedList<>();
        for (KnowledgeBuilder kb : getAllKnowledges()) {
            resources.add(kb.getResource());
        }
        return resources;
    }

}
