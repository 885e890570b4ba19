/*
 * Supervisor definition whose planner rules come from a Supplier given by the caller. The builder
 * requires the ID, name, description and that supplier before build() applies any optional value.
 */
package org.talend.studio.ai.assistant.extension.agent.supervisor;

import java.util.Objects;
import java.util.function.Supplier;

public class SupervisorAgentDefinition extends AbsSupervisorAgentDefinition {
    public static class Builder extends AbsSupervisorAgentDefinition.Builder<Builder> {
        
        @Override
        protected Builder self() {
            return this;
        }
        @Override
        public SupervisorAgentDefinition build() {
            // The cast holds because create() below always returns a SupervisorAgentDefinition.
            return (SupervisorAgentDefinition) super.build();
        }
        @Override
        protected SupervisorAgentDefinition create() {
            Objects.requireNonNull(getId(), "id is required");
            Objects.requireNonNull(getName(), "name is required");
            Objects.requireNonNull(getDescription(), "description is required");
            // The supplier is checked here because getPlannerRules and getPrompt call it without a
            // null check.
            Objects.requireNonNull(getRulesSupplier(), "rulesSupplier is required");
            return new SupervisorAgentDefinition(getId(), getName(), getDescription(), getRulesSupplier());
        }
    }
	public SupervisorAgentDefinition(String id, String name, String description, Supplier<String> rulesSupplier) {
		super(id, name, description, rulesSupplier);
	}
	
	public static Builder builder() {
		return new Builder();
	}
}
