package org.talend.studio.ai.assistant.extension.agent.listener;

import java.util.List;

/**
 * Definition of a agent listener
 * <p>Agent listener definition are used to instantiate agent listener when needed</p>
 * @see IAgentListener
 */
public interface IAgentListenerDefinition {
	/** (Required) Getter for the ID of the agent listener
	 * @return The ID
	 */
	String getId();

	/** (Optional) Getter for the parent agent IDs
	 * @return The IDs of the parent agent
	 */
	List<String> getParentAgentIds();

	/** (Required) Getter for the agent listener
	 * @return The agent listener
	 */
	List<IAgentListener> getListeners();
}
