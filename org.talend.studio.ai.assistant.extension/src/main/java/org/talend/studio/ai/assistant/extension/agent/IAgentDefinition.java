package org.talend.studio.ai.assistant.extension.agent;

import java.util.List;

public interface IAgentDefinition {

	public String getId();

	public String getName();

	public String getDescription();

	public List<String> getAgentListenerIds();

	public List<String> getActivationDetectorIds();

	/**
	 * Identifies if the agent allows the user to continue the conversation once activated.
	 *
	 * @return flag to allow the agent to continue the conversation
	 */
	public default boolean isAllowContinuousDialogue() {
		return true;
	}

	/**
	 * Both default to true; AbsAiAgentDefinition overrides them with its own stored flags, which
	 * also start as true.
	 */
	public default boolean includeBuiltinSkills() {
		return true;
	}

	public default boolean includeBuiltinTools() {
		return true;
	}

}
