/*
 * Concrete tool definition whose tool list is fixed at construction. Its Builder requires both an
 * id and a tool list before it constructs anything.
 */
package org.talend.studio.ai.assistant.extension.tool;

import java.util.List;
import java.util.Objects;

public class ToolDefinition extends AbsToolDefinition {

    private final List<Object> tools;

    public static class Builder extends AbsToolDefinition.Builder<Builder> {

        private List<Object> tools;

        public List<Object> getTools() {
            return tools;
        }

        public Builder setTools(List<Object> tools) {
            this.tools = tools;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        protected AbsToolDefinition create() {
            // Throws NullPointerException with the given message. An empty or blank id still
            // passes here and later resolves to the class name through getId().
            Objects.requireNonNull(getId(), "Id must be set");
            Objects.requireNonNull(getTools(), "Tools must be set");
            return new ToolDefinition(getParentSkillIds(), getId(), tools);
        }

        @Override
        public ToolDefinition build() {
            // create() here always returns a ToolDefinition, so the downcast holds and callers get
            // the concrete type.
            return (ToolDefinition) super.build();
        }
    }

    public ToolDefinition(List<String> parentIds, String id, List<Object> tools) {
        super(parentIds, id);
        this.tools = tools;
        // Gives instances made directly through this constructor a non-null calculator; build()
        // may later replace it with one supplied to the builder.
        setToolIdPrefixCalculator(createDefaultToolIdPrefixCalculator());
    }

    @Override
    public List<Object> getTools() {
        return tools;
    }

    public static Builder builder() {
        return new Builder();
    }
}
