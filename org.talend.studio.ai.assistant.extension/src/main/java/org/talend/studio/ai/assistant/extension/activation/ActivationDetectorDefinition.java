/*
 * Concrete detector definition whose builder requires an id and a detector list. A missing one
 * fails with NullPointerException in create. Parent agent ids may stay null.
 */
package org.talend.studio.ai.assistant.extension.activation;

import java.util.List;
import java.util.Objects;

public class ActivationDetectorDefinition extends AbsActivationDetectorDefinition {

	public ActivationDetectorDefinition(String id, List<String> parentAgentIds, List<IActivationDetector> detectors) {
		super(id, parentAgentIds, detectors);
	}

	public static class Builder extends AbsActivationDetectorDefinition.Builder<Builder> {

		@Override
		protected Builder self() {
			return this;
		}

		@Override
		protected ActivationDetectorDefinition create() {
			Objects.requireNonNull(getId(), "id must be set");
			Objects.requireNonNull(getDetectors(), "Detectors must be set");
			return new ActivationDetectorDefinition(getId(), getParentAgentIds(), getDetectors());
		}

		/**
		 * Covariant override; the cast holds because create here returns an
		 * ActivationDetectorDefinition.
		 */
		@Override
		public ActivationDetectorDefinition build() {
			return (ActivationDetectorDefinition) super.build();
		}

	}

	public static Builder builder() {
		return new Builder();
	}

}
