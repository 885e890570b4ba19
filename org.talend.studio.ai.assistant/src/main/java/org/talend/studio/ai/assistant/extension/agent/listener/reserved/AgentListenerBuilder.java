/*
 * Wraps one listener definition so the loaders can handle it, answering its id, parent agent ids
 * and listeners by delegating each call to the definition.
 */
package org.talend.studio.ai.assistant.extension.agent.listener.reserved;

import java.util.List;

import org.talend.studio.ai.assistant.extension.agent.listener.IAgentListener;
import org.talend.studio.ai.assistant.extension.agent.listener.IAgentListenerDefinition;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantGlobalConfiguration;

public class AgentListenerBuilder {

    private final IAgentListenerDefinition definition;

    private AssistantGlobalConfiguration config;

    public AgentListenerBuilder(AssistantGlobalConfiguration config, IAgentListenerDefinition definition) {
	this.config = config;
	this.definition = definition;
    }

    public String getId() {
	return definition.getId();
    }

    /**
     * These ids are what AgentListenerLoader uses to index this builder under every agent it
     * should listen to.
     */
    public List<String> getParentAgentIds() {
	return definition.getParentAgentIds();
    }

    public List<IAgentListener> getListeners() {
	return definition.getListeners();
    }
}
