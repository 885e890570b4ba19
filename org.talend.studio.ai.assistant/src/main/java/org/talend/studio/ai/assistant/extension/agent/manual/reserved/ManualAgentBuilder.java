/*
 * Adapts a manual agent definition to IAgentBuilder, which lets a non-AI agent object take part
 * wherever agent builders are used. Activation detectors come from two sources: ids listed in the
 * definition, and detectors that register themselves for this agent in the
 * ActivationDetectorLoader. buildAgent wraps the definition's manual object in an AgentExecutor,
 * using attributes and a log listener taken from the runtime configuration. The parent supervisor
 * ids are read by ManualAgentLoader to index this builder as a child agent.
 */
package org.talend.studio.ai.assistant.extension.agent.manual.reserved;

import dev.langchain4j.agentic.internal.AgentExecutor;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talend.commons.exception.ExceptionHandler;
import org.talend.studio.ai.assistant.extension.activation.IActivationDetector;
import org.talend.studio.ai.assistant.extension.activation.reserved.ActivationDetectorBuilder;
import org.talend.studio.ai.assistant.extension.activation.reserved.ActivationDetectorLoader;
import org.talend.studio.ai.assistant.extension.agent.manual.IManualAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.reserved.IAgentBuilder;
import org.talend.studio.ai.assistant.extension.agent.reserved.agentic.AgenticLogListener;
import org.talend.studio.ai.assistant.extension.agent.reserved.utils.AgentAttrs;
import org.talend.studio.ai.assistant.extension.agent.reserved.utils.StudioAgentUtils;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantGlobalConfiguration;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;

public class ManualAgentBuilder implements IAgentBuilder {

    private final AssistantGlobalConfiguration config;

    private final IManualAgentDefinition manualAgentDefinition;

    public ManualAgentBuilder(AssistantGlobalConfiguration config, IManualAgentDefinition manualAgentDefinition) {
	this.config = config;
	this.manualAgentDefinition = manualAgentDefinition;
    }

    @Override
    public AssistantGlobalConfiguration getGlobalConfiguration() {
	return config;
    }

    @Override
    public List<IActivationDetector> getActivationDetectors() {
	// A HashSet merges the two id sources, so an id named in both is resolved once. The order in
	// which detectors are collected is therefore not defined.
	Set<String> detectorIds = new HashSet<>();
	List<String> activationDetectorIds = manualAgentDefinition.getActivationDetectorIds();
	if (activationDetectorIds != null && !activationDetectorIds.isEmpty()) {
	    detectorIds.addAll(activationDetectorIds);
	}

	ActivationDetectorLoader activationDetectorLoader = config.getLoaders().getActivationDetectorLoader();

	// This is the reverse direction: detector builders that declared this agent's id themselves.
	Set<ActivationDetectorBuilder> detectorBuildersForAgent = activationDetectorLoader
		.getDetectorBuildersForAgent(getId());
	if (detectorBuildersForAgent != null && !detectorBuildersForAgent.isEmpty()) {
	    detectorIds.addAll(detectorBuildersForAgent.stream() //
		    .map(ActivationDetectorBuilder::getId) //
		    .toList());
	}

	// With no ids from either source, the method returns early with an immutable empty list.
	if (detectorIds.isEmpty()) {
	    return Collections.emptyList();
	}

	List<IActivationDetector> activationDetectors = new LinkedList<>();
	for (String detectorId : detectorIds) {
	    ActivationDetectorBuilder detectorBuilder = activationDetectorLoader.getBuilder(detectorId);
	    // An id with no registered builder is reported and skipped, so one missing detector does
	    // not drop the others.
	    if (detectorBuilder == null) {
		ExceptionHandler.process(new Exception("Can't find activation detector for " + detectorId));
		continue;
	    }
	    // Detector builders returning null or empty lists add nothing.
	    List<IActivationDetector> detectors = detectorBuilder.getDetectors();
	    if (detectors != null && !detectors.isEmpty()) {
		activationDetectors.addAll(detectors);
	    }
	}
	return activationDetectors;
    }

    @Override
    public IManualAgentDefinition getAgentDefinition() {
	return manualAgentDefinition;
    }

    public List<String> getParentSupervisorIds() {
	return manualAgentDefinition.getParentSupervisorIds();
    }

    @Override
    public AgentExecutor buildAgent(AssistantRuntimeConfiguration runtimeConfig) {
	IManualAgentDefinition agentDefinition = getAgentDefinition();
	// Attributes are built from this run's configuration, so each buildAgent call yields a fresh
	// executor.
	AgentAttrs agentAttrs = createAgentAttribute(runtimeConfig, null);
	AgenticLogListener agenticLogListener = runtimeConfig.getAgenticLogListener();
	// The manual object is run as a non-AI agent, and its activity is reported to the runtime's
	// agentic log listener.
	AgentExecutor agentExecutor = StudioAgentUtils.studioNonAiAgentToExecutor(
		agentDefinition.getManualAgentObject(), agentAttrs, agenticLogListener);
	return agentExecutor;
    }

    @Override
    public Map<String, Object> buildAgentDetails(Set<String> visited) {
	// The type tag is added only when the inherited details are non-empty; a null or empty map is
	// returned unchanged.
	Map<String, Object> details = IAgentBuilder.super.buildAgentDetails(visited);
	if (details != null && !details.isEmpty()) {
	    details.put("type", "manual agent");
	    return details;
	}
	return details;
    }

}
