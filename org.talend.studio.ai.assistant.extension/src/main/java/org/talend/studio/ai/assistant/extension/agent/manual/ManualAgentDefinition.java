/*
 * Concrete manual agent definition. Its builder requires an ID, name, description and agent
 * object, then lets the inherited build() apply the optional parent supervisors, detectors and
 * listeners.
 */
package org.talend.studio.ai.assistant.extension.agent.manual;

import java.util.Objects;

public class ManualAgentDefinition extends AbsManualAgentDefinition {
    public static class Builder extends AbsManualAgentDefinition.Builder<Builder> {

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public ManualAgentDefinition build() {
            // The cast holds because create() in this builder always returns a
            // ManualAgentDefinition.
            return (ManualAgentDefinition) super.build();
        }

        @Override
        protected ManualAgentDefinition create() {
            // A missing required value fails here with a NullPointerException naming the field.
            // Parent supervisor IDs are not passed to the constructor; build() applies them
            // afterwards.
            Objects.requireNonNull(getId(), "id is required");
            Objects.requireNonNull(getName(), "name is required");
            Objects.requireNonNull(getDescription(), "description is required");
            Objects.requireNonNull(getManualAgentObject(), "manualAgentObject is required");
            return new ManualAgentDefinition(getId(), getName(), getDescription(), getManualAgentObject());
        }
    }

    public ManualAgentDefinition(String id, String name, String description, Object manualAgentObject, String... parentSupervisorIds) {
        super(id, name, description, manualAgentObject, parentSupervisorIds);
    }

    public static Builder builder() {
        return new Builder();
    }

}
