package org.talend.studio.ai.assistant.extension.agent.listener;

import java.util.List;

/**
 * Definition of a agent listener
 * <p>Agent listener definition are used to instantiate agent listener when needed</p>
 * @see IAgentListener
 */
public abstract class AbsAgentListenerDefinition implements IAgentListenerDefinition {
    private String id;
    /**
     * May be null, as the constructor allows.
     */
    private List<String> parentAgentIds;
    private List<IAgentListener> listeners;

    /**
     * Create a agent listener definition
     * @param id The agent listener ID
     * @param parentAgentIds The parent agent IDs, can be null
     * @param listeners The agent listeners
     */
    protected AbsAgentListenerDefinition(String id, List<String> parentAgentIds, List<IAgentListener> listeners) {
        // Lists are kept as given, without copying, so the getters return the caller's own
        // instances and any changes made through them are shared.
        this.id = id;
        this.parentAgentIds = parentAgentIds;
        this.listeners = listeners;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<String> getParentAgentIds() {
        return parentAgentIds;
    }

    public void setParentAgentIds(List<String> parentAgentIds) {
        this.parentAgentIds = parentAgentIds;
    }

    /** (Required) Getter for the agent listener
     * @return The agent listener
     */
    public List<IAgentListener> getListeners() {
        return listeners;
    }

    public void setListeners(List<IAgentListener> listeners) {
        this.listeners = listeners;
    }

}
