/*
 * Holds a detector definition's id, parent agent ids and detector list, and adds a generic builder
 * typed by itself. Its build first asks the subclass's create for an instance. It then overwrites
 * only the fields the builder holds as non-null, so values passed through create stay when a
 * builder field is null. Subclasses supply self so that chained setters return the concrete
 * builder type.
 */
package org.talend.studio.ai.assistant.extension.activation;

import java.util.List;

public abstract class AbsActivationDetectorDefinition implements IActivationDetectorDefinition {

	private String id;
	private List<String> parentAgentIds;
	private List<IActivationDetector> detectors;

	protected AbsActivationDetectorDefinition(String id, List<String> parentAgentIds, List<IActivationDetector> detectors) {
		super();
		this.id = id;
		this.parentAgentIds = parentAgentIds;
		this.detectors = detectors;
	}

	@Override
	public List<String> getParentAgentIds() {
		return parentAgentIds;
	}

	public void setParentAgentIds(List<String> parentAgentIds) {
		this.parentAgentIds = parentAgentIds;
	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public List<IActivationDetector> getDetectors() {
		return detectors;
	}

	public void setDetectors(List<IActivationDetector> detectors) {
		this.detectors = detectors;
	}

	/**
	 * B is the concrete builder type, so each setter returns it without a cast.
	 */
	public abstract static class Builder<B extends Builder<B>> {

		private String id;
		private List<String> parentAgentIds;
		private List<IActivationDetector> detectors;

		protected abstract B self();

		public List<IActivationDetector> getDetectors() {
			return detectors;
		}

		public B setDetectors(List<IActivationDetector> detectors) {
			this.detectors = detectors;
			return self();
		}

		public String getId() {
			return id;
		}

		public B setId(String id) {
			this.id = id;
			return self();
		}

		public List<String> getParentAgentIds() {
			return parentAgentIds;
		}

		public B setParentAgentIds(List<String> parentAgentIds) {
			this.parentAgentIds = parentAgentIds;
			return self();
		}

		protected abstract AbsActivationDetectorDefinition create();

		/**
		 * create runs first and reads the builder's values through the getters. The setters then
		 * copy the same values again. Lists are stored by reference, not copied, so later changes
		 * to a caller's list show in the definition.
		 */
		public AbsActivationDetectorDefinition build() {
			AbsActivationDetectorDefinition definition = create();
			if (id != null) {
				definition.setId(id);
			}
			if (parentAgentIds != null) {
				definition.setParentAgentIds(parentAgentIds);
			}
			if (detectors != null) {
				definition.setDetectors(detectors);
			}
			return definition;
		}

	}

}
