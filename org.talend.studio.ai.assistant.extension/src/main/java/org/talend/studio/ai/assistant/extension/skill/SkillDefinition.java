/*
 * Defines a skill whose prompt content comes directly from a caller-provided supplier. Its builder
 * requires the id, name, description and supplier, and it adds no state to the base class.
 */
package org.talend.studio.ai.assistant.extension.skill;

import java.util.Objects;
import java.util.function.Supplier;

public class SkillDefinition extends AbsSkillDefinition {

    public static class Builder extends AbsSkillDefinition.Builder<Builder> {

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public SkillDefinition build() {
            return (SkillDefinition) super.build();
        }

        @Override
        protected SkillDefinition create() {
            // A missing prompt supplier is reported as "contentSupplier must be set", the name
            // used by this constructor.
            return new SkillDefinition(Objects.requireNonNull(getId(), "id must be set"),

                    Objects.requireNonNull(getName(), "name must be set"),

                    Objects.requireNonNull(getDescription(), "description must be set"),

                    Objects.requireNonNull(getPromptSupplier(), "contentSupplier must be set"));
        }

    }

    public SkillDefinition(String id, String name, String description, Supplier<String> contentSupplier,
            String... attachToParentAgentIds) {
        super(id, name, description, contentSupplier, attachToParentAgentIds);
    }

    /**
     * Static factory for a new builder, unrelated to the builder's protected create() that builds
     * the instance.
     */
    public static Builder create() {
        return new Builder();
    }

}
