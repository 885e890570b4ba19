/*
 * Extends the skill definition with agent settings: parent supervisor ids, listener ids,
 * activation detector ids and three flags that default to true. The nested builder collects the
 * same settings. After the superclass build returns the instance, it copies list fields only when
 * they are set but always writes the three flags. Supervisor ids can also come through the
 * constructor's varargs.
 */
package org.talend.studio.ai.assistant.extension.agent.ai;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Supplier;

import org.talend.studio.ai.assistant.extension.skill.AbsSkillDefinition;

public abstract class AbsAiAgentDefinition extends AbsSkillDefinition implements IAiAgentDefinition {

	/**
	 * The boolean fields start true, matching the definition's field defaults and
	 * IAgentDefinition's defaults, so a builder that never sets them keeps those defaults.
	 */
	public static abstract class Builder<B extends Builder<B>> extends AbsSkillDefinition.Builder<B> {

		private List<String> parentSupervisorIds;

		private List<String> agentListeners;
		private List<String> activationDetectors;

		private boolean allowContinuousDialogue = true;

		private boolean includeBuiltinSkills = true;
		private boolean includeBuiltinTools = true;

		public List<String> getActivationDetectors() {
			return activationDetectors;
		}

		@Override
		protected abstract B self();

		public B setActivationDetectors(List<String> activationDetectors) {
			this.activationDetectors = activationDetectors;
			return self();
		}

		public List<String> getAgentListeners() {
			return agentListeners;
		}

		public B setAgentListeners(List<String> agentListeners) {
			this.agentListeners = agentListeners;
			return self();
		}

		public List<String> getParentSupervisorIds() {
			return parentSupervisorIds;
		}

		public B setParentSupervisorIds(List<String> parentSupervisorIds) {
			this.parentSupervisorIds = parentSupervisorIds;
			return self();
		}

		public boolean isAllowContinuousDialogue() {
			return allowContinuousDialogue;
		}

		public B setAllowContinuousDialogue(boolean allowContinuousDialogue) {
			this.allowContinuousDialogue = allowContinuousDialogue;
			return self();
		}

		public boolean isIncludeBuiltinSkills() {
			return includeBuiltinSkills;
		}

		public B setIncludeBuiltinSkills(boolean includeBuiltinSkills) {
			this.includeBuiltinSkills = includeBuiltinSkills;
			return self();
		}

		public boolean isIncludeBuiltinTools() {
			return includeBuiltinTools;
		}

		public B setIncludeBuiltinTools(boolean includeBuiltinTools) {
			this.includeBuiltinTools = includeBuiltinTools;
			return self();
		}

		@Override
		public AbsAiAgentDefinition build() {
			// The instance from the superclass build must be an AbsAiAgentDefinition, or this cast
			// throws ClassCastException.
			var definition = (AbsAiAgentDefinition) super.build();
			// A null builder list skips its setter, leaving the definition's current value, for
			// example any supervisor ids the constructor set.
			if (parentSupervisorIds != null) {
				definition.setParentSupervisorIds(parentSupervisorIds);
			}
			if (agentListeners != null) {
				definition.setAgentListeners(agentListeners);
			}
			if (activationDetectors != null) {
				definition.setActivationDetectors(activationDetectors);
			}
			// The flags are written without a check because a primitive has no unset state. An
			// untouched builder therefore writes true for each.
			definition.setAllowContinuousDialogue(allowContinuousDialogue);
			definition.setIncludeBuiltinSkills(includeBuiltinSkills);
			definition.setIncludeBuiltinTools(includeBuiltinTools);
			return definition;
		}

	}

	private List<String> parentSupervisorIds;
	private List<String> agentListeners;
	private List<String> activationDetectors;
	private boolean allowContinuousDialogue = true;
	private boolean includeBuiltinSkills = true;
	private boolean includeBuiltinTools = true;

	protected AbsAiAgentDefinition(String id, String name, String description, Supplier<String> promptSupplier,
			String... attachToParentSupervisorIds) {
		super(id, name, description, promptSupplier);
		// A null or empty varargs leaves parentSupervisorIds null, matching the interface's "or
		// null". Otherwise the ids are copied into a mutable LinkedList, so later changes to the
		// caller's array do not reach it. For example, ("a", "b") gives the list [a, b].
		if (attachToParentSupervisorIds != null && attachToParentSupervisorIds.length > 0) {
			this.parentSupervisorIds = new LinkedList<>(Arrays.asList(attachToParentSupervisorIds));
		}
	}

	public void setParentSupervisorIds(List<String> parentSupervisorIds) {
		this.parentSupervisorIds = parentSupervisorIds;
	}

	@Override
	public List<String> getParentSupervisorIds() {
		return parentSupervisorIds;
	}

	/**
	 * Null until setAgentListeners is called, since the field has no initializer.
	 */
	@Override
	public List<String> getAgentListenerIds() {
		return agentListeners;
	}

	public void setAgentListeners(List<String> agentListeners) {
		this.agentListeners = agentListeners;
	}

	@Override
	public List<String> getActivationDetectorIds() {
		return activationDetectors;
	}

	public void setActivationDetectors(List<String> activationDetectors) {
		this.activationDetectors = activationDetectors;
	}

	@Override
	public boolean isAllowContinuousDialogue() {
		return allowContinuousDialogue;
	}

	public void setAllowContinuousDialogue(boolean allowContinuousDialogue) {
		this.allowContinuousDialogue = allowContinuousDialogue;
	}

	public void setIncludeBuiltinSkills(boolean includeBuiltinSkills) {
		this.includeBuiltinSkills = includeBuiltinSkills;
	}

	/**
	 * Replaces the interface default of true with the stored flag, so a definition can turn off
	 * built-in skills.
	 */
	@Override
	public boolean includeBuiltinSkills() {
		return includeBuiltinSkills;
	}

	public void setIncludeBuiltinTools(boolean includeBuiltinTools) {
		this.includeBuiltinTools = includeBuiltinTools;
	}

	@Override
	public boolean includeBuiltinTools() {
		return includeBuiltinTools;
	}

}
