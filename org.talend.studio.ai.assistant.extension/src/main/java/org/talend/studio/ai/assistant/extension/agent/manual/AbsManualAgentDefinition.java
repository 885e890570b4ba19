/*
 * Holds the description of a manually called agent: identity, a required agent object, optional
 * parent supervisors, activation detector and listener IDs, and a continuous-dialogue flag that
 * starts true. Subclasses fix the concrete type through the nested generic Builder. Its build()
 * first asks the subclass's create() for an instance, then copies each non-null builder field onto
 * it through the public setters. A blank ID is never returned as is, because getId falls back to
 * the runtime class name.
 */
package org.talend.studio.ai.assistant.extension.agent.manual;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class AbsManualAgentDefinition implements IManualAgentDefinition {
	private List<String> parentSupervisorIds;
	private String id;
	private String name;
	private String description;
	private Object manualAgentObject;
	private List<String> activationDetectors;
    private List<String> agentListeners;
	private boolean allowContinuousDialogue = true;
	/**
	 * A null manualAgentObject is rejected with IllegalArgumentException. Parent supervisor IDs
	 * are wrapped in a new LinkedList only when at least one is given. A null or empty varargs
	 * array leaves the field null, so callers of getParentSupervisorIds must handle null.
	 */
	protected AbsManualAgentDefinition(String id, String name, String description, Object manualAgentObject, String... parentSupervisorIds) {
		super();
		this.id = id;
		this.name = name;
		this.description = description;
		if(manualAgentObject == null) {
			throw new IllegalArgumentException("manualAgentObject cannot be null");
		}
		this.manualAgentObject = manualAgentObject;
		if(parentSupervisorIds!=null && parentSupervisorIds.length > 0) {
			this.parentSupervisorIds = new LinkedList<>(Arrays.asList(parentSupervisorIds));
		}
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setManualAgentObject(Object manualAgentObject) {
		this.manualAgentObject = manualAgentObject;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/* (non-Javadoc)
	 * @see org.talend.studio.ai.assistant.extension.agent.manual.IManualAgentDefinition#getParentSupervisorIds()
	 */ @Override
	public List<String> getParentSupervisorIds() {
		return parentSupervisorIds;
	}

	/* (non-Javadoc)
	 * @see org.talend.studio.ai.assistant.extension.agent.manual.IManualAgentDefinition#getId()
	 */ @Override
	public String getId() {
		// isBlank treats null, empty and whitespace-only IDs alike. For example, an id of "  " on
		// a ManualAgentDefinition yields
		// "org.talend.studio.ai.assistant.extension.agent.manual.ManualAgentDefinition".
		if(StringUtils.isBlank(id)) {
			return getDefaultId();
		}
		return id;
	}
	
	public void setId(final String id) {
		this.id = id;
	}


	/**
	 * Subclasses may override this to change the getId fallback. The default is the fully
	 * qualified runtime class name, so two definitions of the same class that both lack an ID
	 * report the same ID.
	 */
	protected String getDefaultId() {
		return getClass().getName();
	}

	/* (non-Javadoc)
	 * @see org.talend.studio.ai.assistant.extension.agent.manual.IManualAgentDefinition#getDescription()
	 */ @Override
	public String getDescription() {
		return description;
	}

	/* (non-Javadoc)
	 * @see org.talend.studio.ai.assistant.extension.agent.manual.IManualAgentDefinition#getName()
	 */ @Override
	public String getName() {
		return name;
	}

	public void setParentSupervisorIds(List<String> parentSupervisorIds) {
		this.parentSupervisorIds = parentSupervisorIds;
	}

	/* (non-Javadoc)
	 * @see org.talend.studio.ai.assistant.extension.agent.manual.IManualAgentDefinition#getManualAgentObject()
	 */ @Override
	public Object getManualAgentObject() {
		return manualAgentObject;
	}
	@Override
	public List<String> getActivationDetectorIds() {
		return activationDetectors;
	}
	public void setActivationDetectors(List<String> activationDetectors) {
		this.activationDetectors = activationDetectors;
	}

	@Override
	public boolean isAllowContinuousDialogue() {
		return allowContinuousDialogue;
    }

    public void setAllowContinuousDialogue(boolean allowContinuousDialogue) {
        this.allowContinuousDialogue = allowContinuousDialogue;
    }

    @Override
    public List<String> getAgentListenerIds() {
        return agentListeners;
    }

    public void setAgentListeners(List<String> agentListeners) {
        this.agentListeners = agentListeners;
    }

    /**
     * Self-typed builder: B is the concrete builder type, and every setter returns self(), so
     * chained calls keep the subclass type and can reach subclass-only setters. A field left null
     * means that build() keeps whatever create() produced.
     */
    public static abstract class Builder<B extends Builder<B>> {
		private List<String> parentSupervisorIds;
		private String id;
		private String name;
		private String description;
		private Object manualAgentObject;
		private List<String> activationDetectors;
		private List<String> agentListeners;
		private boolean allowContinuousDialogue = true;
		public List<String> getActivationDetectors() {
			return activationDetectors;
		}
		/**
		 * Must return the concrete builder itself, since every generic setter returns this value
		 * to stay chainable.
		 */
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
		public Object getManualAgentObject() {
			return manualAgentObject;
		}
		public B setManualAgentObject(Object manualAgentObject) {
			this.manualAgentObject = manualAgentObject;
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
		/**
		 * Subclasses check the required builder fields here and return a fresh definition; build()
		 * then overlays the optional ones.
		 */
		protected abstract AbsManualAgentDefinition create();
		/**
		 * create() runs first, so its required-field checks fail before any overlay happens.
		 * Afterwards each non-null builder field replaces the constructor's value. Lists are
		 * handed to the setters as given, so the definition holds the builder's own list
		 * instances. For example, with parentSupervisorIds set on the builder, the definition ends
		 * up with that same list rather than the LinkedList the constructor builds from varargs.
		 */
		public AbsManualAgentDefinition build() {
			final AbsManualAgentDefinition definition = create();
			if(activationDetectors != null) {
				definition.setActivationDetectors(activationDetectors);
			}
			
			if (agentListeners != null) {
				definition.setAgentListeners(agentListeners);
            }
			if(description != null) {
				definition.setDescription(description);
			}
			if(id != null) {
				definition.setId(id);
			}
			if(manualAgentObject != null) {
				definition.setManualAgentObject(manualAgentObject);
			}
			if(name != null) {
				definition.setName(name);
			}
			if(parentSupervisorIds != null) {
				definition.setParentSupervisorIds(parentSupervisorIds);
			}
			return definition;
		}
	}
}
