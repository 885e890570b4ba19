/*
 * Supervisor definition whose planner rules are read from a bundle resource. The constructor wraps
 * the bundle ID and content path in a Supplier that calls ExtensionUtils.loadContent. Nothing is
 * loaded when the definition is built; loading happens each time rules or a prompt are requested.
 * The builder requires these two location values as well as the ID, name and description.
 */
package org.talend.studio.ai.assistant.extension.agent.supervisor;

import java.util.Objects;

import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;

public class FileSupervisorAgentDefinition extends AbsSupervisorAgentDefinition {

    public static class Builder extends AbsSupervisorAgentDefinition.Builder<Builder> {
        private String ruleBundleId;
        private String ruleContentPath;

        public String getRuleBundleId() {
            return ruleBundleId;
        }

        /**
         * Returns this directly. Since the builder's type parameter is this class, the inherited
         * setters return the same type, so they can be mixed with these two in any order.
         */
        public Builder setRuleBundleId(String ruleBundleId) {
            this.ruleBundleId = ruleBundleId;
            return this;
        }

        public String getRuleContentPath() {
            return ruleContentPath;
        }

        public Builder setRuleContentPath(String ruleContentPath) {
            this.ruleContentPath = ruleContentPath;
            return this;
        }
        
        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public FileSupervisorAgentDefinition build() {
            return (FileSupervisorAgentDefinition) super.build();
        }

        @Override
        protected FileSupervisorAgentDefinition create() {
            // A rulesSupplier is not required here, because the constructor builds one from the
            // bundle ID and path. A supplier set on the builder still replaces it during build().
            Objects.requireNonNull(getId(), "id is required");
            Objects.requireNonNull(getName(), "name is required");
            Objects.requireNonNull(getDescription(), "description is required");
            Objects.requireNonNull(getRuleBundleId(), "ruleBundleId is required");
            Objects.requireNonNull(getRuleContentPath(), "ruleContentPath is required");
            return new FileSupervisorAgentDefinition(getId(), getName(), getDescription(), getRuleBundleId(), getRuleContentPath());
        }
    }
    
    public FileSupervisorAgentDefinition(String id, String name, String description, String ruleBundleId, String ruleContentPath) {
        super(id, name, description, () -> ExtensionUtils.loadContent(ruleBundleId, ruleContentPath));
    }
    
    public static Builder builder() {
        return new Builder();
    }

    
}
