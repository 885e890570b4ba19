/*
 * Keeps a registry of listener builders created from definitions, indexed two ways: by listener
 * id, and by each parent agent id a definition names. loadListenerBuilder is the only method that
 * fills both maps, so the lookup methods return only what was loaded before them.
 */
package org.talend.studio.ai.assistant.extension.agent.listener.reserved;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talend.studio.ai.assistant.extension.agent.listener.IAgentListenerDefinition;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantGlobalConfiguration;

public class AgentListenerLoader {

    private Map<String, AgentListenerBuilder> listenerBuilders = new HashMap<>();

    /**
     * Maps each parent agent id to its builders, held in a LinkedHashSet so they stay in load
     * order without repeats.
     */
    private Map<String, Set<AgentListenerBuilder>> listenerBuilderForAgent = new HashMap<>();

    private AssistantGlobalConfiguration config;

    public AgentListenerLoader(AssistantGlobalConfiguration config) {
	this.config = config;
    }

    public AgentListenerBuilder loadListenerBuilder(IAgentListenerDefinition definition) {
	// A definition whose id is already registered returns the existing builder; the new definition
	// is ignored and no index changes.
	AgentListenerBuilder loadedBuilder = this.listenerBuilders.getOrDefault(definition.getId(), null);
	if (loadedBuilder == null) {
	    loadedBuilder = new AgentListenerBuilder(config, definition);
	    List<String> parentAgentIds = loadedBuilder.getParentAgentIds();
	    // With null or empty parent ids the builder is still registered by id but cannot be found
	    // through any agent.
	    if (parentAgentIds != null && !parentAgentIds.isEmpty()) {
		for (String parentAgentId : parentAgentIds) {
		    Set<AgentListenerBuilder> builders = this.listenerBuilderForAgent.getOrDefault(parentAgentId, null);
		    if (builders == null) {
			builders = new LinkedHashSet<>();
			this.listenerBuilderForAgent.put(parentAgentId, builders);
		    }
		    builders.add(loadedBuilder);
		}
	    }
	    this.listenerBuilders.put(definition.getId(), loadedBuilder);
	}
	return loadedBuilder;
    }

    /**
     * Returns null, not an empty set, when no loaded listener names this agent.
     */
    public Set<AgentListenerBuilder> getListenerBuildersForAgent(String parentAgentId) {
	return this.listenerBuilderForAgent.getOrDefault(parentAgentId, null);
    }

    public AgentListenerBuilder getListenerBuilder(String id) {
	return this.listenerBuilders.get(id);
    }

}
