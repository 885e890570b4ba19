/*
 * Base for loaders that build agent builders from agent definitions and suggest which agents fit
 * the items currently in focus. The shared helper asks every activation detector of every builder
 * to inspect the focused items and merges the agent ids they return. Subclasses supply the builder
 * collection and the loading logic. The global configuration passed at construction is kept for
 * subclasses to read.
 */
package org.talend.studio.ai.assistant.extension.agent.reserved;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.talend.studio.ai.assistant.extension.activation.IActivationDetector;
import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantGlobalConfiguration;
import org.talend.studio.ai.assistant.service.FocusedItems;

public abstract class AbsAgentLoader {

    private AssistantGlobalConfiguration config;

    protected AbsAgentLoader(AssistantGlobalConfiguration config) {
        this.config = config;
    }

    protected AssistantGlobalConfiguration getConfig() {
        return config;
    }

    public abstract List<String> calculateRecommendedAgentIds(FocusedItems focusedItems);

    public abstract IAgentBuilder loadAgent(IAgentDefinition agentConfig);

    /**
     * A builder with no detectors, a detector that returns null, or a result with no ids adds
     * nothing. With no matches at all, the result is an empty list.
     */
    protected List<String> calculateRecommendedAgentIds(FocusedItems focusedItems,
            Collection<? extends IAgentBuilder> agentBuilders) {
        // The HashSet drops ids named by more than one detector. Example: results of [a, b] and
        // [b, c] give three ids, but the output order follows the set and not the order of
        // detection.
        Collection<String> ids = new HashSet<>();
        agentBuilders.forEach(builder -> {
            List<IActivationDetector> activationDetectors = builder.getActivationDetectors();
            if (activationDetectors != null) {
                for (IActivationDetector detector : activationDetectors) {
                    IActivationDetector.IActivationDetectorResult result = detector.detect(focusedItems);
                    if (result != null) {
                        List<String> agentIds = result.getAgentIds();
                        if (agentIds != null && !agentIds.isEmpty()) {
                            ids.addAll(agentIds);
                        }
                    }
                }
            }
        });
        return new ArrayList<>(ids);
    }

}
