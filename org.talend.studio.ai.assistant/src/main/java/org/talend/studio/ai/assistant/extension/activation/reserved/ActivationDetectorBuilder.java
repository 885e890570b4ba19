/*
 * Pairs one activation detector definition with the global assistant configuration and hands out
 * the definition's id, parent agent ids and detectors by delegating each getter straight to that
 * definition.
 */
package org.talend.studio.ai.assistant.extension.activation.reserved;

import java.util.List;

import org.talend.studio.ai.assistant.extension.activation.IActivationDetector;
import org.talend.studio.ai.assistant.extension.activation.IActivationDetectorDefinition;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantGlobalConfiguration;

public class ActivationDetectorBuilder {

	private final AssistantGlobalConfiguration config;

	private final IActivationDetectorDefinition definition;

	public ActivationDetectorBuilder(AssistantGlobalConfiguration config, IActivationDetectorDefinition definition) {
		this.config = config;
		this.definition = definition;
	}

	public String getId() {
		return definition.getId();
	}

	/**
	 * The list may be null; ActivationDetectorLoader checks for that before indexing the builder
	 * under each id.
	 */
	public List<String> getParentAgentIds() {
		return definition.getParentAgentIds();
	}

	public List<IActivationDetector> getDetectors() {
		return definition.getDetectors();
	}

}
