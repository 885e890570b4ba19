package org.talend.studio.ai.assistant.extension.agent.listener;

import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;

/**
 * An advanced class to know when details about an agent is known and when it becomes obsolete
 * <h2>A typical use</h2><ul>
 * <li>a start date when call {@link #onCreated(IAgentDefinition, String)} is triggered with the details.</li>
 * <li>an end date when call {@link #onDisposed(IAgentDefinition, String)} is triggered.</li>
 * </ul>
 */
public interface IAgentListener {
	/**
	 * Callback triggered when information about a particular agent are known.
	 * <p>For static agent: when the agent become available</p>
	 * <p>For dynamic agent: when it has just been created</p>
	 * @param agentDefinition The agent details
	 * @param taskId The unique id representing the agent invocation
	 */
	void onCreated(IAgentDefinition agentDefinition, String taskId);
	/**
	 * Callback called when agent details become obsolete.
	 * <p>For static agent: when it become unavailable</p>
	 * <p>For dynamic agent: when it has just finished or cancelled</p>
	 * @param agentDefinition The agent details
	 * @param taskId The unique id representing the agent invocation
	 */
	void onDisposed(IAgentDefinition agentDefinition, String taskId);
}
