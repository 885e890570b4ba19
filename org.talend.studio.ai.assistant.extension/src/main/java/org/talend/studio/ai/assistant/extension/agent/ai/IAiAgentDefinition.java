package org.talend.studio.ai.assistant.extension.agent.ai;

import java.util.List;

import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;
import org.talend.studio.ai.assistant.extension.skill.ISkillDefinition;

/**
 * Joins the skill and agent contracts so that one object serves as both.
 */
public interface IAiAgentDefinition extends ISkillDefinition, IAgentDefinition {

	/**
	 * @return ids of the parent supervisors this agent is attached to, or null
	 */
	public List<String> getParentSupervisorIds();

}
