package org.talend.studio.ai.assistant.extension.agent.manual;

import java.util.List;

import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;

/**
 * Runnable agent description to be called manually.
 * <p>:warning: Only one declarative method is supported in the implementations</p>
 * Provides: 
 * - an ID
 * - a human name
 * - a description of the constraints
 * - Optional parent supervisor
 */
public interface IManualAgentDefinition extends IAgentDefinition {

    /**
     * Null when no parent supervisor was given.
     */
    List<String> getParentSupervisorIds();

    /**
     * Object carrying the agent's callable method; the constructor requires it to be non-null.
     */
    Object getManualAgentObject();

    

}
