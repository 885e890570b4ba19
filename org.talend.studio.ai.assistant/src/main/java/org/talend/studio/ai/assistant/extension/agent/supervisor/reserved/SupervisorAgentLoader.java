/*
 * Keeps every loaded supervisor builder by its definition id, and files each one under every
 * parent supervisor id it declares so that a parent can find its children. loadAgent reuses the
 * builder already registered for an id, and otherwise creates one, indexes it under its parents
 * and registers it. The lookup methods return the stored objects, or null for an id never loaded,
 * and getAllAgentIds returns a fresh list of the registered ids.
 */
package org.talend.studio.ai.assistant.extension.agent.supervisor.reserved;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.reserved.AbsAgentLoader;
import org.talend.studio.ai.assistant.extension.agent.supervisor.ISupervisorAgentDefinition;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantGlobalConfiguration;
import org.talend.studio.ai.assistant.service.FocusedItems;

public class SupervisorAgentLoader extends AbsAgentLoader {

    /**
     * Definition id to builder; filled only by loadAgent.
     */
    private Map<String, SupervisorAgentBuilder> supervisorAgentBuilders = new HashMap<>();

    // child supervisors keyed by the parent supervisor ids they declare
    private Map<String, Set<SupervisorAgentBuilder>> childSupervisorsForSupervisor = new HashMap<>();

    public SupervisorAgentLoader(AssistantGlobalConfiguration config) {
        super(config);
    }

    @Override
    public SupervisorAgentBuilder loadAgent(IAgentDefinition definition) {
        final ISupervisorAgentDefinition supervisorAgentDefinition = (ISupervisorAgentDefinition) definition;
        SupervisorAgentBuilder loadedSab = supervisorAgentBuilders.getOrDefault(supervisorAgentDefinition.getId(), null);
        // A second load of an already registered id returns the first builder and ignores the new
        // definition.
        if (loadedSab == null) {
            loadedSab = new SupervisorAgentBuilder(getConfig(), supervisorAgentDefinition);
            // -- parent supervisors
            final List<String> parentSupervisorIds = loadedSab.getParentSupervisorIds();
            if (parentSupervisorIds != null && !parentSupervisorIds.isEmpty()) {
                for (String parentSupervisorId : parentSupervisorIds) {
                    Set<SupervisorAgentBuilder> builders = childSupervisorsForSupervisor.getOrDefault(parentSupervisorId,
                            null);
                    if (builders == null) {
                        // A LinkedHashSet keeps children in load order and holds each builder
                        // once.
                        builders = new LinkedHashSet<>();
                        childSupervisorsForSupervisor.put(parentSupervisorId, builders);
                    }
                    builders.add(loadedSab);
                }
            }

            // -- register the supervisor itself
            final SupervisorAgentBuilder duplicatedOne = supervisorAgentBuilders.put(supervisorAgentDefinition.getId(),
                    loadedSab);
            if (duplicatedOne != null) {
                throw new RuntimeException("Duplicate supervisor agent definition found!\n- %s\n- %s"
                        .formatted(supervisorAgentDefinition.getId(), duplicatedOne.getId()));
            }
        }
        return loadedSab;
    }

    @Override
    public List<String> calculateRecommendedAgentIds(FocusedItems focusedItems) {
        // Recommendation runs over every registered supervisor builder through the base class.
        return calculateRecommendedAgentIds(focusedItems, supervisorAgentBuilders.values());
    }

    public SupervisorAgentBuilder getSupervisorAgentBuilder(String supervisorAgentId) {
        return supervisorAgentBuilders.get(supervisorAgentId);
    }

    /**
     * Returns the stored set itself, or null when nothing declared this id as parent, so callers
     * check for null.
     */
    public Set<SupervisorAgentBuilder> getChildSupervisorsForSupervisor(String supervisorAgentId) {
        return childSupervisorsForSupervisor.get(supervisorAgentId);
    }

    /**
     * A new list, in HashMap key order, which is unspecified.
     */
    public List<String> getAllAgentIds() {
        return new ArrayList<>(supervisorAgentBuilders.keySet());
    }
}
