/*
 * Concrete AI agent definition built from an id, name, description and prompt supplier. Its
 * builder checks in create that all four are set and throws NullPointerException naming the first
 * missing one.
 */
package org.talend.studio.ai.assistant.extension.agent.ai;

import java.util.Objects;
import java.util.function.Supplier;

public class AiAgentDefinition extends AbsAiAgentDefinition {

	public static class Builder extends AbsAiAgentDefinition.Builder<Builder> {

		@Override
		protected AiAgentDefinition create() {
			Objects.requireNonNull(getId(), "id is required");
			Objects.requireNonNull(getName(), "name is required");
			Objects.requireNonNull(getDescription(), "description is required");
			Objects.requireNonNull(getPromptSupplier(), "promptSupplier is required");
			// Built without supervisor ids; any set on the builder are applied afterwards by the
			// parent builder's build.
			return new AiAgentDefinition(getId(), getName(), getDescription(), getPromptSupplier());
		}

		@Override
		public AiAgentDefinition build() {
			return (AiAgentDefinition) super.build();
		}

		@Override
		protected Builder self() {
			return this;
		}

	}

	public AiAgentDefinition(String id, String name, String description, Supplier<String> promptSupplier,
			String... attachToParentSupervisorId) {
		super(id, name, description, promptSupplier, attachToParentSupervisorId);
	}

	public static Builder builder() {
		return new Builder();
	}

}
