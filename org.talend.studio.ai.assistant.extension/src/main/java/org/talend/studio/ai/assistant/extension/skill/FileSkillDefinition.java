/*
 * Defines a skill whose prompt content is read from a file path inside a bundle. The bundle id and
 * path are captured in a supplier and read only when getPrompt invokes it. Its builder requires
 * the id, name, description, bundle id and path.
 */
package org.talend.studio.ai.assistant.extension.skill;

import java.util.Objects;

import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;

public class FileSkillDefinition extends AbsSkillDefinition {

    public static class Builder extends AbsSkillDefinition.Builder<Builder> {

        private String bundleId;

        private String promptPath;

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
        protected FileSkillDefinition create() {
            // Each Objects.requireNonNull throws NullPointerException with its message, so a
            // missing bundleId stops build before any copying happens.
            return new FileSkillDefinition(Objects.requireNonNull(getId(), "id must be set"),

                    Objects.requireNonNull(getName(), "name must be set"),

                    Objects.requireNonNull(getDescription(), "description must be set"),

                    Objects.requireNonNull(getBundleId(), "bundleId must be set"),

                    Objects.requireNonNull(getPromptPath(), "promptPath must be set"));
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public FileSkillDefinition build() {
            // The cast holds because create() here returns a FileSkillDefinition.
            return (FileSkillDefinition) super.build();
        }

    }

    /**
     * The lambda calls ExtensionUtils.loadContent each time the supplier is invoked. If a prompt
     * supplier is set on the builder, build replaces this file-based supplier.
     */
    public FileSkillDefinition(String id, String name, String description, String bundleId, String contentFilePath,
            String... attachToParentAgentIds) {
        super(id, name, description, () -> ExtensionUtils.loadContent(bundleId, contentFilePath),
                attachToParentAgentIds);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a new Builder in the same way as builder(); this static method is separate from the
     * builder's instance method create().
     */
    public static Builder create() {
        return new Builder();
    }

}
