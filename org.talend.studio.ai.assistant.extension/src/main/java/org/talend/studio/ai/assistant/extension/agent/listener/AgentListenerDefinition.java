package org.talend.studio.ai.assistant.extension.agent.listener;

import java.util.List;

/**
 * Definition of a agent listener
 * <p>Agent listener definition are used to instantiate agent listener when needed</p>
 * @see IAgentListener
 */
public class AgentListenerDefinition extends AbsAgentListenerDefinition {

    /**
     * Concrete definition. It adds nothing and passes every argument to the base class unchanged.
     */
    public AgentListenerDefinition(String id, List<String> parentAgentIds, List<IAgentListener> listeners) {
        super(id, parentAgentIds, listeners);
    }

}
