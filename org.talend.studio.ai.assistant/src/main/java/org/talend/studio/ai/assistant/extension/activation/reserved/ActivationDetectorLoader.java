/*
 * Caches one ActivationDetectorBuilder per definition id and also indexes each builder under every
 * parent agent id its definition names, so callers can find builders either by id or by agent.
 * Both maps share the same builder instances, and a builder becomes visible to getBuilder and
 * getDetectorBuildersForAgent only after loadBuilder has been called with its definition.
 */
package org.talend.studio.ai.assistant.extension.activation.reserved;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talend.studio.ai.assistant.extension.activation.IActivationDetectorDefinition;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantGlobalConfiguration;

public class ActivationDetectorLoader {

    private AssistantGlobalConfiguration config;

    private Map<String, ActivationDetectorBuilder> builders = new HashMap<>();

    /**
     * Insertion-ordered sets keep an agent's builders in the order their definitions were first
     * loaded, and a builder listed twice under the same agent id appears once.
     */
    private Map<String, Set<ActivationDetectorBuilder>> buildersForAgents = new HashMap<>();

    public ActivationDetectorLoader(AssistantGlobalConfiguration config) {
        this.config = config;
    }

    public ActivationDetectorBuilder loadBuilder(IActivationDetectorDefinition definition) {
        // A repeated definition id returns the builder created first and ignores the later
        // definition entirely, including any parent agent ids it adds.
        ActivationDetectorBuilder loadedBuilder = builders.getOrDefault(definition.getId(), null);
        if (loadedBuilder == null) {
            loadedBuilder = new ActivationDetectorBuilder(config, definition);
            List<String> parentAgentIds = loadedBuilder.getParentAgentIds();
            if (parentAgentIds != null) {
                for (String parentAgentId : parentAgentIds) {
                    Set<ActivationDetectorBuilder> childBuilders = buildersForAgents.getOrDefault(parentAgentId, null);
                    if (childBuilders == null) {
                        childBuilders = new LinkedHashSet<>();
                        buildersForAgents.put(parentAgentId, childBuilders);
                    }
                    childBuilders.add(loadedBuilder);
                }
            }
            builders.put(definition.getId(), loadedBuilder);
        }
        return loadedBuilder;
    }

    public ActivationDetectorBuilder getBuilder(String id) {
        return builders.get(id);
    }

    public Set<ActivationDetectorBuilder> getDetectorBuildersForAgent(String parentAgentId) {
        // An unknown agent id yields an empty immutable set rather than null.
        return buildersForAgents.getOrDefault(parentAgentId, Collections.emptySet());
    }
}
