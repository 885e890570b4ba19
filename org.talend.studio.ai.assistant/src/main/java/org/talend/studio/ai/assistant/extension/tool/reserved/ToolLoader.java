/*
 * Caches one ToolBuilder per tool definition id and indexes each builder under every parent skill
 * id it declares, so a skill's sub-tools can be fetched later. Loading the same id again returns
 * the cached builder without indexing it again.
 */
package org.talend.studio.ai.assistant.extension.tool.reserved;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talend.studio.ai.assistant.extension.model.reserved.AssistantGlobalConfiguration;
import org.talend.studio.ai.assistant.extension.tool.IToolDefinition;

public class ToolLoader {
	
	private AssistantGlobalConfiguration config;
	
	private Map<String, ToolBuilder> toolInstances = new HashMap<String, ToolBuilder>();
	
	/**
	 * Skill id to tool builders, in load order; a tool listing two parent skills appears in both
	 * sets.
	 */
	private Map<String, Set<ToolBuilder>> subToolsForSkill = new HashMap<>();
	
	public ToolLoader(AssistantGlobalConfiguration config) {
		this.config = config;
	}
	
	public ToolBuilder loadToolInstance(IToolDefinition toolDefinition) {
		ToolBuilder loadedTi = toolInstances.getOrDefault(toolDefinition.getId(), null);
		if (loadedTi == null) {
			loadedTi = new ToolBuilder(config, toolDefinition);
			
			List<String> parentSkillIds = loadedTi.getParentSkillIds();
			// A null or empty parent list leaves the tool unindexed, but it is still cached by id.
			if (parentSkillIds != null && !parentSkillIds.isEmpty()) {
				for (String parentSkillId : parentSkillIds) {
					Set<ToolBuilder> builders = subToolsForSkill.getOrDefault(parentSkillId, null);
					if (builders == null) {
						builders = new LinkedHashSet<>();
						subToolsForSkill.put(parentSkillId, builders);
					}
					
					builders.add(loadedTi);
				}
			}
			
			ToolBuilder duplicatedOne = toolInstances.put(toolDefinition.getId(), loadedTi);
			if (duplicatedOne != null) {
				throw new RuntimeException("Duplicate tool definition found!\n- %s\n- %s".formatted(toolDefinition.getId(), duplicatedOne.getId()));
			}
		}
		return loadedTi;
	}
	
	public ToolBuilder getToolInstance(String id) {
		return this.toolInstances.get(id);
	}
	
	/**
	 * Returns the stored set itself, or an immutable empty set for an unknown skill id.
	 */
	public Set<ToolBuilder> getSubToolsForSkill(String id) {
		return subToolsForSkill.getOrDefault(id, Collections.emptySet());
	}
	
}
