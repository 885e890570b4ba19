/*
 * Holds the data of a skill and assembles its prompt text. A skill has an id, a name, a
 * description, lists of related ids and a supplier of raw prompt content. getPrompt pulls the raw
 * content from the supplier and passes it through four placeholder fills in a fixed order. The
 * nested self-typed Builder collects values, asks a subclass to create the instance through
 * create(), and then copies each non-null builder value onto it through the public setters. The
 * instances stay mutable afterwards, and the list setters keep the caller's list reference rather
 * than a copy.
 */
package org.talend.studio.ai.assistant.extension.skill;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;

public abstract class AbsSkillDefinition implements ISkillDefinition {

    private String id;

    private String name;

    private String description;

    /**
     * getPrompt invokes this on every call and stores nothing, so the supplier decides whether
     * content is computed each time; a null supplier makes getPrompt throw NullPointerException.
     */
    private Supplier<String> promptSupplier;

    private List<String> parentSkillIds;

    /**
     * Stays null unless the constructor receives at least one agent id or a setter assigns a list,
     * so callers of getParentAgentIds must handle null.
     */
    private List<String> parentAgentIds;

    private List<String> childSkillIds;

    private List<String> knowledgeIds;

    private List<String> toolIds;

    private List<String> referenceKnowledgesForPrompt;

    /**
     * validateId runs before any field is assigned, so an id it rejects stops construction. The
     * varargs are copied into a new LinkedList, so later writes to the caller's array do not reach
     * this list and the list can be modified; a null or zero-length array leaves parentAgentIds
     * null.
     */
    protected AbsSkillDefinition(String id, String name, String description, Supplier<String> promptSupplier,
            String... attachToParentAgentIds) {
        ExtensionUtils.validateId(id);
        this.id = id;
        this.promptSupplier = promptSupplier;
        this.name = name;
        this.description = description;
        if (attachToParentAgentIds != null && attachToParentAgentIds.length > 0) {
            this.parentAgentIds = new LinkedList<>(Arrays.asList(attachToParentAgentIds));
        }
    }

    /**
     * Stores the given list reference as is; it is returned unchanged by getChildSkillDefinitions,
     * and the other list setters below work the same way.
     */
    public void setChildSkillDefinitions(List<String> childSkillDefinitionIds) {
        this.childSkillIds = childSkillDefinitionIds;
    }

    public Supplier<String> getPromptSupplier() {
        return promptSupplier;
    }

    public void setParentAgentIds(List<String> parentAgentIds) {
        this.parentAgentIds = parentAgentIds;
    }

    public void setParentSkillIds(List<String> parentSkillIds) {
        this.parentSkillIds = parentSkillIds;
    }

    @Override
    public String getId() {
        // A null, empty or whitespace-only stored id falls back to the runtime class name; for
        // example, an id of "  " on a FileSkillDefinition yields that class's fully qualified
        // name.
        if (StringUtils.isBlank(this.id)) {
            return getDefaultId();
        } else {
            return this.id;
        }
    }

    public void setId(String id) {
        ExtensionUtils.validateId(id);
        this.id = id;
    }

    /**
     * Uses getClass(), so each subclass gets its own name by default and can override this for a
     * different fallback.
     */
    protected String getDefaultId() {
        return this.getClass().getName();
    }

    @Override
    public List<String> getReferenceKnowledgesForPrompt() {
        return referenceKnowledgesForPrompt;
    }

    public void setReferenceKnowledgesForPrompt(List<String> referenceKnowledgesForPrompt) {
        this.referenceKnowledgesForPrompt = referenceKnowledgesForPrompt;
    }

    @Override
    public List<String> getParentSkillIds() {
        return this.parentSkillIds;
    }

    @Override
    public List<String> getParentAgentIds() {
        return this.parentAgentIds;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPromptSupplier(Supplier<String> contentSupplier) {
        this.promptSupplier = contentSupplier;
    }

    @Override
    public List<String> getChildSkillDefinitions() {
        return childSkillIds;
    }

    @Override
    public List<String> getKnowledgeDefinitions() {
        return knowledgeIds;
    }

    public void setKnowledgeDefinitions(List<String> knowledgeDefinitionIds) {
        this.knowledgeIds = knowledgeDefinitionIds;
    }

    @Override
    public List<String> getToolDefinitions() {
        return toolIds;
    }

    public void setToolDefinitions(List<String> toolDefinitionIds) {
        this.toolIds = toolDefinitionIds;
    }

    /**
     * Declared final so every subclass uses the same fill sequence and varies only the raw content
     * through the supplier.
     */
    @Override
    public final String getPrompt(String reusedKnowledgesForPrompt, String refSkillsIntro,
            String allLazyLoadingRefKnowledgesIntro, String otherRequirement) {
        String content = getPromptSupplier().get();

        // Each null section becomes an empty string, so every fillContent call below receives a
        // non-null value.
        if (refSkillsIntro == null) {
            refSkillsIntro = "";
        }
        if (reusedKnowledgesForPrompt == null) {
            reusedKnowledgesForPrompt = "";
        }
        if (allLazyLoadingRefKnowledgesIntro == null) {
            allLazyLoadingRefKnowledgesIntro = "";
        }
        if (otherRequirement == null) {
            otherRequirement = "";
        }

        // The fills are applied in sequence, each on the output of the previous one, so
        // placeholder text contained in an earlier inserted value is still present when the later
        // fills run.
        content = ExtensionUtils.fillContent(content, "{{skills}}", "Skills", refSkillsIntro);

        content = ExtensionUtils.fillContent(content, "{{commonPrompt}}", "Basic instructions",
                reusedKnowledgesForPrompt);

        content = ExtensionUtils.fillContent(content, "{{resourcesIndex}}", "Resources",
                allLazyLoadingRefKnowledgesIntro);

        // The format call produces the placeholder text {{___AdditionalRequirements}}.
        content = ExtensionUtils.fillContent(content, "{{%s}}".formatted("___AdditionalRequirements"),
                "Other requirements", otherRequirement);

        return content;
    }

    /**
     * The recursive type parameter B lets every inherited setter return the concrete builder type,
     * so chained calls keep access to subclass-only setters.
     */
    public static abstract class Builder<B extends Builder<B>> {

        private String id;

        private String name;

        private String description;

        private Supplier<String> promptSupplier;

        private List<String> parentSkillIds;

        private List<String> parentAgentIds;

        private List<String> childSkillIds;

        private List<String> knowledgeIds;

        private List<String> toolIds;

        private List<String> referenceKnowledgesForPrompt;

        /**
         * Each concrete builder returns this; the setters below return its result to support
         * chaining.
         */
        protected abstract B self();

        public List<String> getChildSkillIds() {
            return childSkillIds;
        }

        public B setChildSkillIds(List<String> childSkillIds) {
            this.childSkillIds = childSkillIds;
            return self();
        }

        public Supplier<String> getPromptSupplier() {
            return promptSupplier;
        }

        public B setPromptSupplier(Supplier<String> promptSupplier) {
            this.promptSupplier = promptSupplier;
            return self();
        }

        public String getDescription() {
            return description;
        }

        public B setDescription(String description) {
            this.description = description;
            return self();
        }

        public String getId() {
            return id;
        }

        /**
         * The id is validated here when it is set and again inside build through def.setId, so a
         * rejected id fails before build is reached.
         */
        public B setId(String id) {
            ExtensionUtils.validateId(id);
            this.id = id;
            return self();
        }

        public List<String> getKnowledgeIds() {
            return knowledgeIds;
        }

        public B setKnowledgeIds(List<String> knowledgeIds) {
            this.knowledgeIds = knowledgeIds;
            return self();
        }

        public String getName() {
            return name;
        }

        public B setName(String name) {
            this.name = name;
            return self();
        }

        public List<String> getParentAgentIds() {
            return parentAgentIds;
        }

        public B setParentAgentIds(List<String> parentAgentIds) {
            this.parentAgentIds = parentAgentIds;
            return self();
        }

        public List<String> getParentSkillIds() {
            return parentSkillIds;
        }

        public B setParentSkillIds(List<String> parentSkillIds) {
            this.parentSkillIds = parentSkillIds;
            return self();
        }

        public List<String> getReferenceKnowledgesForPrompt() {
            return referenceKnowledgesForPrompt;
        }

        public B setReferenceKnowledgesForPrompt(List<String> referenceKnowledgesForPrompt) {
            this.referenceKnowledgesForPrompt = referenceKnowledgesForPrompt;
            return self();
        }

        public List<String> getToolIds() {
            return toolIds;
        }

        public B setToolIds(List<String> toolIds) {
            this.toolIds = toolIds;
            return self();
        }

        /**
         * Subclasses construct the instance here from the builder's getters and are the place to
         * enforce required values.
         */
        protected abstract AbsSkillDefinition create();

        /**
         * create() runs first, so the subclass's required-value checks fail before anything is
         * copied. Only non-null builder values then overwrite what the constructor set. For
         * example, if parentAgentIds was never set on the builder, the field keeps whatever the
         * constructor gave it. Values already passed into create(), such as id and name, are
         * assigned a second time here.
         */
        public AbsSkillDefinition build() {
            AbsSkillDefinition def = create();

            if (childSkillIds != null) {
                def.setChildSkillDefinitions(childSkillIds);
            }

            if (description != null) {
                def.setDescription(description);
            }

            if (id != null) {
                def.setId(id);
            }

            if (knowledgeIds != null) {
                def.setKnowledgeDefinitions(knowledgeIds);
            }

            if (name != null) {
                def.setName(name);
            }

            if (parentAgentIds != null) {
                def.setParentAgentIds(parentAgentIds);
            }

            if (parentSkillIds != null) {
                def.setParentSkillIds(parentSkillIds);
            }

            if (promptSupplier != null) {
                def.setPromptSupplier(promptSupplier);
            }

            if (referenceKnowledgesForPrompt != null) {
                def.setReferenceKnowledgesForPrompt(referenceKnowledgesForPrompt);
            }

            if (toolIds != null) {
                def.setToolDefinitions(toolIds);
            }

            return def;
        }
    }

}
