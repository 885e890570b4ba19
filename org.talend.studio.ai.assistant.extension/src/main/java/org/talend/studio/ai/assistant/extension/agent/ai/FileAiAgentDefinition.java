/*
 * AI agent definition whose prompt is read from a path inside a bundle: the constructor passes a
 * supplier that calls ExtensionUtils.loadContent with the bundle id and prompt path. The builder
 * adds these two fields to the agent builder. create requires them, along with id, name and
 * description.
 */
package org.talend.studio.ai.assistant.extension.agent.ai;

import java.util.Objects;

import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;

public class FileAiAgentDefinition extends AbsAiAgentDefinition {

	public static class Builder extends AbsAiAgentDefinition.Builder<Builder> {

		private String bundleId;
		private String promptPath;

		@Override
		protected Builder self() {
			return this;
		}

		public String getBundleId() {
			return bundleId;
		}

		public Builder setBundleId(String bundleId) {
			this.bundleId = bundleId;
			return this;
		}

		public String getPromptPath() {
			return promptPath;
		}

		public Builder setPromptPath(String promptPath) {
			this.promptPath = promptPath;
			return this;
		}

		@Override
		public FileAiAgentDefinition build() {
			return (FileAiAgentDefinition) super.build();
		}

		@Override
		protected FileAiAgentDefinition create() {
			Objects.requireNonNull(getId(), "id is required");
			Objects.requireNonNull(getName(), "name is required");
			Objects.requireNonNull(getDescription(), "description is required");
			Objects.requireNonNull(getBundleId(), "bundleId is required");
			Objects.requireNonNull(getPromptPath(), "promptPath is required");
			return new FileAiAgentDefinition(getId(), getName(), getDescription(), getBundleId(), getPromptPath());
		}

	}

	public FileAiAgentDefinition(String id, String name, String description, String bundleId, String promptPath,
			String... attachToParentSupervisorId) {
		// The lambda captures bundleId and promptPath. Loading happens on each call of the
		// supplier, not here in the constructor.
		super(id, name, description, () -> {
			return ExtensionUtils.loadContent(bundleId, promptPath);
		}, attachToParentSupervisorId);
	}

	public static Builder builder() {
		return new Builder();
	}

}
