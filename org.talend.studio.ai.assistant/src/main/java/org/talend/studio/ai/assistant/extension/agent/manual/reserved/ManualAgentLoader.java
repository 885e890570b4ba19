/*
 * Registers manual agent builders from definitions, keeping one map from agent id to builder and
 * another from supervisor id to the builders that name it as parent. loadAgent fills both maps and
 * returns the cached builder when an id is loaded again. The lookup methods, the id listing and
 * the recommendation calculation only see agents loaded before them.
 */
package org.talend.studio.ai.assistant.extension.agent.manual.reserved;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.manual.IManualAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.reserved.AbsAgentLoader;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantGlobalConfiguration;
import org.talend.studio.ai.assistant.service.FocusedItems;

public class ManualAgentLoader extends AbsAgentLoader {

    private Map<String, ManualAgentBuilder> manualAgentBuilders = new HashMap<>();

    /**
     * For each supervisor id, holds the child builders in load order without repeats.
     */
    private Map<String, Set<ManualAgentBuilder>> childAgentsForSupervisor = new HashMap<>();

    public ManualAgentLoader(AssistantGlobalConfiguration config) {
	super(config);
    }

    @Override
    public ManualAgentBuilder loadAgent(IAgentDefinition definition) {
	// The cast fails with ClassCastException if the definition is not a manual agent definition.
	IManualAgentDefinition manualAgentDefinition = (IManualAgentDefinition) definition;
	// Loading an id that is already registered returns the first builder; the new definition is
	// not used.
	ManualAgentBuilder loadedMab = this.manualAgentBuilders.getOrDefault(manualAgentDefinition.getId(), null);
	if (loadedMab == null) {
	    loadedMab = new ManualAgentBuilder(getConfig(), manualAgentDefinition);
	    List<String> parentSupervisorIds = loadedMab.getParentSupervisorIds();
	    // Supervisor links are recorded before the id map is updated, so they are already in place
	    // if the put below throws.
	    if (parentSupervisorIds != null && !parentSupervisorIds.isEmpty()) {
		for (String parentSupervisorId : parentSupervisorIds) {
		    Set<ManualAgentBuilder> builders = this.childAgentsForSupervisor.getOrDefault(parentSupervisorId,
			    null);
		    if (builders == null) {
			builders = new LinkedHashSet<>();
			this.childAgentsForSupervisor.put(parentSupervisorId, builders);
		    }
		    builders.add(loadedMab);
		}
	    }

	    // If put replaces an existing mapping, loading fails with a RuntimeException that names
	    // both ids.
	    ManualAgentBuilder duplicatedOne = this.manualAgentBuilders.put(manualAgentDefinition.getId(), loadedMab);
	    if (duplicatedOne != null) {
		throw new RuntimeException("Duplicate agent definition found!\n- %s\n- %s"
			.formatted(manualAgentDefinition.getId(), duplicatedOne.getId()));
	    }
	}

	return loadedMab;
    }

    @Override
    public List<String> calculateRecommendedAgentIds(FocusedItems focusedItems) {
	// Recommendations are computed by the base class over every manual builder loaded so far.
	return calculateRecommendedAgentIds(focusedItems, this.manualAgentBuilders.values());
    }

    public ManualAgentBuilder getManualAgentBuilderById(String id) {
	return this.manualAgentBuilders.get(id);
    }

    /**
     * Returns null, not an empty set, for a supervisor with no registered children.
     */
    public Set<ManualAgentBuilder> getChildAgentsForSupervisor(String id) {
	return this.childAgentsForSupervisor.get(id);
    }

    public List<String> getAllAgentIds() {
	// Returns a new list, so callers can change it without affecting the registry. Its order
	// follows the HashMap and is unspecified.
	return new ArrayList<>(this.manualAgentBuilders.keySet());
    }

}
