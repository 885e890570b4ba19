/*
 * Holds the shared metadata of a knowledge definition: a validated resource id, a description, and
 * id lists linking it to parent knowledge, parent skills and child knowledge, each with a separate
 * prompt-injection variant. Subclasses supply getContent. The nested generic Builder collects the
 * same values and asks the concrete subclass to construct the instance through create. It then
 * copies every non-null list and the description onto that instance through the setters. Lists are
 * stored by reference, both by the setters and by the builder, so later changes to a passed list
 * show through the getters.
 */
package org.talend.studio.ai.assistant.extension.knowledge;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;

public abstract class AbsKnowledgeDefinition implements IKnowledgeDefinition {

	/**
	 * The id goes through ExtensionUtils.validateId before being stored. Parent ids are copied
	 * into a LinkedList only when at least one is given. A call with no varargs leaves
	 * getParentKnowledgeIds returning null rather than an empty list, while a call with "a", "b"
	 * gives a modifiable [a, b].
	 */
	protected AbsKnowledgeDefinition(final String resourceId, final String simpleDescription, final String... parentKnowledgeIds) {
		super();
		ExtensionUtils.validateId(resourceId);
		this.resourceId = resourceId;
		this.simpleDescription = simpleDescription;
		if (parentKnowledgeIds != null && parentKnowledgeIds.length > 0) {
			this.parentKnowledgeIds = new LinkedList<String>(Arrays.asList(parentKnowledgeIds));
		}
	}

	private List<String> parentKnowledgeIds;

	private List<String> parentKnowledgeIdsForPromptInjection;

	private List<String> parentSkillIds;

	private List<String> parentSkillIdsForPromptInjection;

	/**
	 * Final and assigned only in the constructor, so the builder's setResourceId value reaches it
	 * solely through the id a subclass create passes on.
	 */
	private final String resourceId;

	private String simpleDescription;

	private List<String> childKnowledges;

	private List<String> childKnowledgesForPromptInjection;

	public void setParentSkillIds(List<String> parentSkillIds) {
		this.parentSkillIds = parentSkillIds;
	}

	@Override
	public List<String> getParentKnowledgeIds() {
		return parentKnowledgeIds;
	}

	@Override
	public List<String> getParentKnowledgeIdsForPromptInjection() {
		return parentKnowledgeIdsForPromptInjection;
	}

	public void setParentKnowledgeIdsForPromptInjection(List<String> parentKnowledgeIdsForPromptInjection) {
		this.parentKnowledgeIdsForPromptInjection = parentKnowledgeIdsForPromptInjection;
	}

	public void setParentKnowledgeIds(List<String> parentKnowledgeIds) {
		this.parentKnowledgeIds = parentKnowledgeIds;
	}

	@Override
	public List<String> getParentSkillIds() {
		return parentSkillIds;
	}

	@Override
	public List<String> getChildKnowledgesForPromptInjection() {
		return childKnowledgesForPromptInjection;
	}

	@Override
	public String getResourceId() {
		return resourceId;
	}

	@Override
	public String getSimpleDescription() {
		return this.simpleDescription;
	}

	public void setSimpleDescription(String simpleDescription) {
		this.simpleDescription = simpleDescription;
	}

	@Override
	public List<String> getChildKnowledges() {
		return this.childKnowledges;
	}

	public void setChildKnowledges(List<String> childKnowledges) {
		this.childKnowledges = childKnowledges;
	}

	public void setChildKnowledgesForPromptInjection(List<String> childKnowledgesForPromptInjection) {
		this.childKnowledgesForPromptInjection = childKnowledgesForPromptInjection;
	}

	@Override
	public List<String> getParentSkillIdsForPromptInjection() {
		return parentSkillIdsForPromptInjection;
	}

	public void setParentSkillIdsForPromptInjection(List<String> parentSkillIdsForPromptInjection) {
		this.parentSkillIdsForPromptInjection = parentSkillIdsForPromptInjection;
	}
	/**
	 * Self-typed builder: B is the concrete subclass, and self() returning this lets each chained
	 * setter keep the subclass type, so subclass-only setters can follow inherited ones in one
	 * chain.
	 */
	public static abstract class Builder<B extends Builder<B>>{

		private List<String> parentKnowledgeIds;

		private List<String> parentKnowledgeIdsForPromptInjection;

		private List<String> parentSkillIdsForPromptInjection;

		private List<String> parentSkillIds;

		private String resourceId;

		private String simpleDescription;

		private List<String> childKnowledges;

		private List<String> childKnowledgesForPromptInjection;

		protected abstract B self();

		public List<String> getChildKnowledges() {
			return childKnowledges;
		}

		public B setChildKnowledges(List<String> childKnowledges) {
			this.childKnowledges = childKnowledges;
			return self();
		}

		public List<String> getChildKnowledgesForPromptInjection() {
			return childKnowledgesForPromptInjection;
		}

		public B setChildKnowledgesForPromptInjection(List<String> childKnowledgesForPromptInjection) {
			this.childKnowledgesForPromptInjection = childKnowledgesForPromptInjection;
			return self();
		}
		public List<String> getParentKnowledgeIds() {
			return parentKnowledgeIds;
		}

		public B setParentKnowledgeIds(List<String> parentKnowledgeIds) {
			this.parentKnowledgeIds = parentKnowledgeIds;
			return self();
		}

		public B setParentKnowledgeIdsForPromptInjection(List<String> parentKnowledgeIdsForPromptInjection) {
			this.parentKnowledgeIdsForPromptInjection = parentKnowledgeIdsForPromptInjection;
			return self();
		}

		public List<String> getParentSkillIds() {
			return parentSkillIds;
		}

		public B setParentSkillIds(List<String> parentSkillIds) {
			this.parentSkillIds = parentSkillIds;
			return self();
		}

		public B setParentSkillIdsForPromptInjection(List<String> parentSkillIdsForPromptInjection) {
			this.parentSkillIdsForPromptInjection = parentSkillIdsForPromptInjection;
			return self();
		}

		public String getResourceId() {
			return resourceId;
		}

		/**
		 * Runs the same ExtensionUtils.validateId check the constructor runs, but at the moment
		 * the id is set rather than when the instance is created.
		 */
		public B setResourceId(String resourceId) {
			ExtensionUtils.validateId(resourceId);
			this.resourceId = resourceId;
			return self();
		}

		public String getSimpleDescription() {
			return simpleDescription;
		}

		public B setSimpleDescription(String simpleDescription) {
			this.simpleDescription = simpleDescription;
			return self();
		}

		/**
		 * Subclasses construct the concrete instance here from the collected fields; build calls
		 * it once and then sets the optional values on the result.
		 */
		protected abstract AbsKnowledgeDefinition create();

		/**
		 * Null builder fields are skipped, so they keep whatever create produced. For example, a
		 * builder with only childKnowledges set yields a definition whose parent lists stay null.
		 * The description is set again even though the shown subclass create methods already pass
		 * it to the constructor.
		 */
		public AbsKnowledgeDefinition build() {
			final AbsKnowledgeDefinition definition = create();
			if (this.childKnowledges != null) {
				definition.setChildKnowledges(this.childKnowledges);
			}
			if (this.childKnowledgesForPromptInjection != null) {
				definition.setChildKnowledgesForPromptInjection(this.childKnowledgesForPromptInjection);
			}
			if (this.parentKnowledgeIds != null) {
				definition.setParentKnowledgeIds(this.parentKnowledgeIds);
			}
			if (this.parentKnowledgeIdsForPromptInjection != null) {
				definition.setParentKnowledgeIdsForPromptInjection(this.parentKnowledgeIdsForPromptInjection);
			}
			if (this.parentSkillIds != null) {
				definition.setParentSkillIds(this.parentSkillIds);
			}
			if (this.parentSkillIdsForPromptInjection != null) {
				definition.setParentSkillIdsForPromptInjection(this.parentSkillIdsForPromptInjection);
			}
			if (this.simpleDescription != null) {
				definition.setSimpleDescription(this.simpleDescription);
			}
			return definition;
		}

	}

}
