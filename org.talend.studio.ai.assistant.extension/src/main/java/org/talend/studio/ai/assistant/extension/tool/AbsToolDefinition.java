/*
 * Holds a tool definition's parent skill ids, its id and a function that turns a reflected Method
 * into a tool id prefix, while subclasses supply the tool list. The nested self-typed Builder
 * collects the same three settings. Its build() calls the subclass's create() first, then
 * overwrites only the settings that were given. It always installs a prefix calculator: the
 * supplied one, or a default that uses the declaring class's simple name. getId() falls back to
 * getDefaultId() when the stored id is blank.
 */
package org.talend.studio.ai.assistant.extension.tool;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public abstract class AbsToolDefinition implements IToolDefinition {

    private List<String> parentSkillIds;

    private String id;

    /**
     * Stays null until a setter runs, because the constructor here does not set it; builders and
     * ToolDefinition's constructor fill it in.
     */
    private Function<Method, String> toolIdPrefixCalculator;

    protected AbsToolDefinition(List<String> parentSkillIds, String id) {
        this.parentSkillIds = parentSkillIds;
        this.id = id;
    }

    @Override
    public List<String> getParentSkillIds() {
        return parentSkillIds;
    }

    @Override
    public String getId() {
        // Blank covers null, empty and whitespace-only ids, so an id of "  " also falls back to
        // the default.
        if (StringUtils.isBlank(id)) {
            return getDefaultId();
        }
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Uses the fully qualified runtime class name, so two instances of the same subclass built
     * without ids report the same id; subclasses may override this.
     */
    protected String getDefaultId() {
        return getClass().getName();
    }

    public void setParentSkillIds(List<String> parentSkillIds) {
        this.parentSkillIds = parentSkillIds;
    }

    @Override
    public Function<Method, String> getToolIdPrefixCalculator() {
        return this.toolIdPrefixCalculator;
    }

    public void setToolIdPrefixCalculator(Function<Method, String> toolIdPrefixCalculator) {
        this.toolIdPrefixCalculator = toolIdPrefixCalculator;
    }

    protected static Function<Method, String> createDefaultToolIdPrefixCalculator() {
        // Uses the class that declares the method, not the class it was looked up on: a method
        // inherited from a class named BaseTools gives the prefix "BaseTools".
        return (method) -> method.getDeclaringClass().getSimpleName();
    }

    /**
     * B is the concrete builder type, so setters inherited from here return the subclass builder
     * and calls can be chained.
     */
    public static abstract class Builder<B extends Builder<B>> {

        private List<String> parentSkillIds;

        private String id;

        private Function<Method, String> toolIdPrefixCalculator;

        public String getId() {
            return id;
        }

        public B setId(String id) {
            this.id = id;
            return self();
        }

        public List<String> getParentSkillIds() {
            return parentSkillIds;
        }

        public B setParentSkillIds(List<String> parentSkillIds) {
            this.parentSkillIds = parentSkillIds;
            return self();
        }

        public Function<Method, String> getToolIdPrefixCalculator() {
            return this.toolIdPrefixCalculator;
        }

        public B setToolIdPrefixCalculator(Function<Method, String> toolIdPrefixCalculator) {
            this.toolIdPrefixCalculator = toolIdPrefixCalculator;
            return self();
        }

        protected abstract B self();

        /**
         * Called before the fields below are applied; subclasses read the builder state through
         * the getters here and can validate it before construction.
         */
        protected abstract AbsToolDefinition create();

        public AbsToolDefinition build() {
            AbsToolDefinition definition = create();
            // The null checks keep an unset builder field from overwriting a value that create()
            // already passed to the constructor.
            if (parentSkillIds != null) {
                definition.setParentSkillIds(parentSkillIds);
            }
            if (id != null) {
                definition.setId(id);
            }
            // This branch always runs, so a built definition never has a null calculator, and any
            // calculator set by the subclass constructor is replaced.
            if (toolIdPrefixCalculator != null) {
                definition.setToolIdPrefixCalculator(toolIdPrefixCalculator);
            } else {
                definition.setToolIdPrefixCalculator(createDefaultToolIdPrefixCalculator());
            }
            return definition;
        }
    }
}
