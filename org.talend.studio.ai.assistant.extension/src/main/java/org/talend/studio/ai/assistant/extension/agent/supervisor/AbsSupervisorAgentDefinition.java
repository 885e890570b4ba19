/*
 * Describes a supervisor agent: identity, planner rules produced on demand by a Supplier, links to
 * parent and child supervisors and to child agents, knowledge IDs, detector and listener IDs, and
 * three flags that start true. getPrompt pulls the rules text from the supplier and fills two
 * placeholders through ExtensionUtils. Concrete subclasses provide the rules source through the
 * constructor. The nested generic Builder creates an instance with the subclass's create() and
 * then overlays optional values through the setters.
 */
package org.talend.studio.ai.assistant.extension.agent.supervisor;

import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;

public abstract class AbsSupervisorAgentDefinition implements ISupervisorAgentDefinition {
	private String id;
	private String name;
	private String description;
	private List<String> parentSupervisorIds;
	private List<String> childSupervisorIds;
	private List<String> childAgentIds;
	/**
	 * Queried on every getPlannerRules call, so the rules text is not cached here. It must be set,
	 * by the constructor or by setRulesSupplier, before rules or a prompt are requested.
	 */
	private Supplier<String> rulesSupplier;
	private List<String> activationDetectors;
    private List<String> agentListeners;
	private List<String> referenceKnowledgesForPrompt;
	private List<String> knowledgeIds;
	/**
	 * These three flags default to true both here and in the builder, so a definition built
	 * without touching them keeps all three enabled.
	 */
	private boolean allowContinuousDialogue = true;
	private boolean includeBuiltinSkills = true;
    private boolean includeBuiltinTools = true;


	protected AbsSupervisorAgentDefinition(String id, String name, String description, Supplier<String> rulesSupplier) {
		super();
		this.id = id;
		this.name = name;
		this.description = description;
		this.rulesSupplier = rulesSupplier;
	}
	
	/**
	 * Fallback used by getId when the stored ID is blank; it returns the fully qualified runtime
	 * class name.
	 */
	protected String getDefaultName() {
		return getClass().getName();
	}
	
	/* (non-Javadoc)
	 * @see org.talend.studio.ai.assistant.extension.agent.supervisor.ISupervisorAgentDefinition#getChildAgentIds()
	 */ @Override
	public List<String> getChildAgentIds() {
		return childAgentIds;
	}
	
	public void setChildAgentIds(List<String> childAgentIds) {
		this.childAgentIds = childAgentIds;
	}

	/* (non-Javadoc)
	 * @see org.talend.studio.ai.assistant.extension.agent.supervisor.ISupervisorAgentDefinition#getPrompt(java.lang.String, java.lang.String)
	 */ @Override
	public final String getPrompt(String reusedKnowledgesForPrompt, String allLazyLoadingRefKnowledgesIntro) {
		// The rules are fetched from the supplier on each call. For file-backed supervisors,
		// loadContent therefore runs again every time a prompt is built.
		String content = getPlannerRules();
		// Null inputs are replaced by StringUtils.EMPTY before filling, so fillContent never
		// receives null content.
		if(reusedKnowledgesForPrompt == null) {
			reusedKnowledgesForPrompt = StringUtils.EMPTY;
		}
		if(allLazyLoadingRefKnowledgesIntro == null) {
			allLazyLoadingRefKnowledgesIntro = StringUtils.EMPTY;
		}
		// Each fill works on the text returned by the previous call. The reused knowledge goes
		// under the common-prompt placeholder, and the lazy-loading index goes under the resources
		// placeholder.
		content = ExtensionUtils.fillContent(content, "{{commonPrompt}}", "Basic instructions", reusedKnowledgesForPrompt);
		content = ExtensionUtils.fillContent(content, "{{resourcesIndex}}", "Resources", allLazyLoadingRefKnowledgesIntro);
		return content;
	}
	/* (non-Javadoc)
	 * @see org.talend.studio.ai.assistant.extension.agent.supervisor.ISupervisorAgentDefinition#getChildSupervisorIds()
	 */ @Override
	public List<String> getChildSupervisorIds() {
		return childSupervisorIds;
	}
	
	public void setChildSupervisorIds(List<String> subSupervisorIds) {
		this.childSupervisorIds = subSupervisorIds;
	}
	
	/* (non-Javadoc)
	 * @see org.talend.studio.ai.assistant.extension.agent.supervisor.ISupervisorAgentDefinition#getDescription()
	 */ @Override
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	/* (non-Javadoc)
	 * @see org.talend.studio.ai.assistant.extension.agent.supervisor.ISupervisorAgentDefinition#getId()
	 */ @Override
	public String getId() {
		// Null, empty or whitespace IDs fall back to the class name. For example, a
		// SupervisorAgentDefinition whose id is null reports
		// "org.talend.studio.ai.assistant.extension.agent.supervisor.SupervisorAgentDefinition".
		if(StringUtils.isBlank(id)) {
			return getDefaultName();
		}
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	/* (non-Javadoc)
	 * @see org.talend.studio.ai.assistant.extension.agent.supervisor.ISupervisorAgentDefinition#getName()
	 */ @Override
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	/* (non-Javadoc)
	 * @see org.talend.studio.ai.assistant.extension.agent.supervisor.ISupervisorAgentDefinition#getPlannerRules()
	 */ @Override
	public String getPlannerRules() {
		// Throws NullPointerException when no supplier is set. Otherwise it returns whatever the
		// supplier gives, which the supplier may leave null.
		return rulesSupplier.get();
	}

	/**
	 * Unlike the other setters, this one returns the definition itself, so calls can be chained
	 * after construction.
	 */
	public AbsSupervisorAgentDefinition setRulesSupplier(Supplier<String> rulesSupplier) {
		this.rulesSupplier = rulesSupplier;
		return this;
	}
	
	/* (non-Javadoc)
	 * @see org.talend.studio.ai.assistant.extension.agent.supervisor.ISupervisorAgentDefinition#getParentSupervisorIds()
	 */ @Override
	public List<String> getParentSupervisorIds() {
		return parentSupervisorIds;
	}
	
	public void setParentSupervisorIds(List<String> parentSupervisorIds) {
		this.parentSupervisorIds = parentSupervisorIds;
	}
	@Override
	public List<String> getActivationDetectorIds() {
		return activationDetectors;
	}
	public void setActivationDetectors(List<String> activationDetectors) {
		this.activationDetectors = activationDetectors;
	}

    @Override
    public List<String> getAgentListenerIds() {
        return agentListeners;
    }

    public void setAgentListeners(List<String> agentListeners) {
        this.agentListeners = agentListeners;
    }
    @Override
	public List<String> getKnowledgeDefinitions() {
		return knowledgeIds;
	}
	public void setKnowledgeIds(List<String> knowledgeIds) {
		this.knowledgeIds = knowledgeIds;
	}
	@Override
	public List<String> getReferenceKnowledgesForPrompt() {
		return referenceKnowledgesForPrompt;
	}
	
	public void setReferenceKnowledgesForPrompt(List<String> referenceKnowledgesForPrompt) {
		this.referenceKnowledgesForPrompt = referenceKnowledgesForPrompt;
	}
	@Override
	public boolean isAllowContinuousDialogue() {
		return allowContinuousDialogue;
	}
	public void setAllowContinuousDialogue(boolean allowContinuousDialogue) {
		this.allowContinuousDialogue = allowContinuousDialogue;
	}
	@Override
	public boolean includeBuiltinSkills() {
		return includeBuiltinSkills;
	}
	public void setIncludeBuiltinSkills(boolean includeBuiltinSkills) {
		this.includeBuiltinSkills = includeBuiltinSkills;
	}
    @Override
    public boolean includeBuiltinTools() {
        return includeBuiltinTools;
    }
    public void setIncludeBuiltinTools(boolean includeBuiltinTools) {
        this.includeBuiltinTools = includeBuiltinTools;
    }

    /**
     * Setters return self(), typed as B. Reference fields left null mean that build() keeps what
     * create() set. Boolean fields start true and are always applied.
     */
    public static abstract class Builder<B extends Builder<B>> {
		private String id;
		private String name;
		private String description;
		private List<String> parentSupervisorIds;
		private List<String> childSupervisorIds;
		private List<String> childAgentIds;
		private Supplier<String> rulesSupplier;
		private List<String> activationDetectors;
        private List<String> agentListeners;
	    private List<String> referenceKnowledgesForPrompt;
		private List<String> knowledgeIds;
		private boolean allowContinuousDialogue = true;
		private boolean includeBuiltinSkills = true;
        private boolean includeBuiltinTools = true;

		public List<String> getActivationDetectors() {
			return activationDetectors;
		}
		protected abstract B self();
		public B setActivationDetectors(List<String> activationDetectors) {
			this.activationDetectors = activationDetectors;
			return self();
		}
        public List<String> getAgentListeners() {
            return agentListeners;
        }

        public B setAgentListeners(List<String> agentListeners) {
            this.agentListeners = agentListeners;
            return self();
        }
		public List<String> getChildAgentIds() {
			return childAgentIds;
		}
		public B setChildAgentIds(List<String> childAgentIds) {
			this.childAgentIds = childAgentIds;
			return self();
		}
		public List<String> getChildSupervisorIds() {
			return childSupervisorIds;
		}
		public B setChildSupervisorIds(List<String> childSupervisorIds) {
			this.childSupervisorIds = childSupervisorIds;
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
		public B setId(String id) {
			this.id = id;
			return self();
		}
		public String getName() {
			return name;
		}
		public B setName(String name) {
			this.name = name;
			return self();
		}
		public List<String> getParentSupervisorIds() {
			return parentSupervisorIds;
		}
		public B setParentSupervisorIds(List<String> parentSupervisorIds) {
			this.parentSupervisorIds = parentSupervisorIds;
			return self();
		}
		
		public Supplier<String> getRulesSupplier() {
			return rulesSupplier;
		}
		public B setRulesSupplier(Supplier<String> rulesSupplier) {
			this.rulesSupplier = rulesSupplier;
			return self();
		}
		
		public List<String> getKnowledgeIds() {
			return knowledgeIds;
		}
		public B setKnowledgeIds(List<String> knowledgeIds) {
			this.knowledgeIds = knowledgeIds;
			return self();
		}
		public List<String> getReferenceKnowledgesForPrompt() {
			return referenceKnowledgesForPrompt;
		}
		/**
		 * The setter name is singular, but it fills referenceKnowledgesForPrompt, which build()
		 * copies to the definition through setReferenceKnowledgesForPrompt.
		 */
		public B setReferenceKnowledgeForPrompt(List<String> referenceKnowledgesForPrompt) {
			this.referenceKnowledgesForPrompt = referenceKnowledgesForPrompt;
			return self();
		}
		public boolean isAllowContinuousDialogue() {
			return allowContinuousDialogue;
		}
		public B setAllowContinuousDialogue(boolean allowContinuousDialogue) {
			this.allowContinuousDialogue = allowContinuousDialogue;
			return self();
		}
		public boolean isIncludeBuiltinSkills() {
			return includeBuiltinSkills;
		}
        public B setIncludeBuiltinSkills(boolean includeBuiltinSkills) {
            this.includeBuiltinSkills = includeBuiltinSkills;
            return self();
        }

        public boolean isIncludeBuiltinTools() {
            return includeBuiltinTools;
        }

        public B setIncludeBuiltinTools(boolean includeBuiltinTools) {
            this.includeBuiltinTools = includeBuiltinTools;
            return self();
        }
		/**
		 * Subclasses check the required fields here and construct the definition, passing their
		 * own rules source to the constructor.
		 */
		protected abstract AbsSupervisorAgentDefinition  create();
		
		/**
		 * create() runs first, so its required-field checks fail before anything is applied. Then
		 * each non-null reference field replaces the constructor's value. A non-null rulesSupplier
		 * on the builder therefore replaces the constructor's supplier. For a
		 * FileSupervisorAgentDefinition built with both a rule path and setRulesSupplier, prompts
		 * come from the builder's supplier, and getPlannerRules never calls loadContent.
		 */
		public AbsSupervisorAgentDefinition build(){
		    final AbsSupervisorAgentDefinition definition = create();
            if (activationDetectors != null) {
                definition.setActivationDetectors(activationDetectors);
            }
            if (agentListeners != null) {
                definition.setAgentListeners(agentListeners);
            }
            // Copied without a null check, because a primitive has no unset state. A builder left
            // untouched passes true, which matches the definition's own default.
            definition.setAllowContinuousDialogue(allowContinuousDialogue);
		    if (childAgentIds != null) {
                definition.setChildAgentIds(childAgentIds);
            }
		    if (childSupervisorIds != null) {
                definition.setChildSupervisorIds(childSupervisorIds);
            }
		    if (description != null) {
                definition.setDescription(description);
            }
		    if (id != null) {
                definition.setId(id);
            }
		    if (name != null) {
                definition.setName(name);
            }
		    if (parentSupervisorIds != null) {
                definition.setParentSupervisorIds(parentSupervisorIds);
            }
		    if (rulesSupplier != null) {
                definition.setRulesSupplier(rulesSupplier);
            }
		    if (knowledgeIds != null) {
		        definition.setKnowledgeIds(knowledgeIds);
		    }
		    if (referenceKnowledgesForPrompt != null) {
		        definition.setReferenceKnowledgesForPrompt(referenceKnowledgesForPrompt);
		    }
		    // The built-in skills and tools flags are likewise always copied, so the builder's
		    // value, true unless changed, always wins.
		    definition.setIncludeBuiltinSkills(includeBuiltinSkills);
		    definition.setIncludeBuiltinTools(includeBuiltinTools);
		    return definition;
		}
	}
}
