/*
 * Keeps one SkillBuilder per skill definition id and indexes each builder under the parent skill
 * ids and parent agent ids it declares. Callers can then look up a skill's children by either kind
 * of parent. loadSkillBuilder is the only method that adds entries. The getters only read the
 * three maps and return nothing for ids that were never loaded.
 */
package org.talend.studio.ai.assistant.extension.skill.reserved;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talend.studio.ai.assistant.extension.model.reserved.AssistantGlobalConfiguration;
import org.talend.studio.ai.assistant.extension.skill.ISkillDefinition;

public class SkillLoader {
	
	/**
	 * Builders by definition id; a hit here makes loadSkillBuilder return the cached builder
	 * without indexing it again.
	 */
	private final Map<String, SkillBuilder> skillBuilders = new HashMap<String, SkillBuilder>();
	
	/**
	 * Parent id to child builders; the LinkedHashSet keeps children in the order they were loaded,
	 * and a child listing two parents appears in both sets.
	 */
	private final Map<String, Set<SkillBuilder>> childSkillsForParentSkills = new HashMap<>();
	private final Map<String, Set<SkillBuilder>> childSkillsForParentAgents = new HashMap<>();
	
	private AssistantGlobalConfiguration config;
	
	public SkillLoader(AssistantGlobalConfiguration config) {
		this.config = config;
	}
	
	public SkillBuilder loadSkillBuilder(ISkillDefinition skillDefinition) {
		SkillBuilder loadedSb = skillBuilders.getOrDefault(skillDefinition.getId(), null);
		if (loadedSb == null) {
			loadedSb = new SkillBuilder(config, skillDefinition);
			
			// Children are indexed under their parents before the builder itself is stored; a
			// skill with no parent ids is only stored in skillBuilders.
			List<String> parentSkillIds = loadedSb.getParentSkillIds();
			this.loadSkillsForParent(loadedSb, parentSkillIds, childSkillsForParentSkills);
			
			List<String> parentAgentIds = loadedSb.getParentAgentIds();
			this.loadSkillsForParent(loadedSb, parentAgentIds, childSkillsForParentAgents);
			
			SkillBuilder duplicatedOne = skillBuilders.put(skillDefinition.getId(), loadedSb);
			if (duplicatedOne != null) {
				throw new RuntimeException("Duplicate skill definition found!\n- %s\n- %s".formatted(skillDefinition.getId(), duplicatedOne.getId()));
			}
		}
		return loadedSb;
	}
	
	private void loadSkillsForParent(SkillBuilder loadedSb, List<String> parentIds, Map<String, Set<SkillBuilder>> childSkillsForParent) {
		if (parentIds == null || parentIds.isEmpty()) return;
		for (String parentId : parentIds) {
			Set<SkillBuilder> builders = childSkillsForParent.getOrDefault(parentId, null);
			if (builders == null) {
				builders = new LinkedHashSet<>();
				childSkillsForParent.put(parentId, builders);
			}
			
			builders.add(loadedSb);
		}
	}
	
	/**
	 * Returns the stored set itself rather than a copy, or an immutable empty set for an id that
	 * has no children.
	 */
	public Set<SkillBuilder> getChildSkillsForSkill(String id) {
		return childSkillsForParentSkills.getOrDefault(id, Collections.emptySet());
	}
	
	public Set<SkillBuilder> getChildSkillsForAgent(String id) {
		return childSkillsForParentAgents.getOrDefault(id, Collections.emptySet());
	}
	
	public SkillBuilder getSkillBuilderById(String id) {
		return skillBuilders.get(id);
	}
	
}
