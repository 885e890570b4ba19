/*
 * Builds agents and gathers what is attached to them: listeners, activation detectors and a
 * summary map. Implementers supply the definition, the global configuration and the build step,
 * and the default methods derive everything else from the first two. Listener and detector IDs
 * come from two sources merged into one set: IDs named on the definition, and IDs of builders that
 * the global loaders register for this agent's id. Each merged ID is then looked up again in the
 * same loader, so both sources end up as built instances.
 */
package org.talend.studio.ai.assistant.extension.agent.reserved;

import dev.langchain4j.agentic.internal.AgentExecutor;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talend.commons.exception.ExceptionHandler;
import org.talend.studio.ai.assistant.extension.activation.IActivationDetector;
import org.talend.studio.ai.assistant.extension.activation.reserved.ActivationDetectorBuilder;
import org.talend.studio.ai.assistant.extension.activation.reserved.ActivationDetectorLoader;
import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.listener.IAgentListener;
import org.talend.studio.ai.assistant.extension.agent.listener.reserved.AgentListenerBuilder;
import org.talend.studio.ai.assistant.extension.agent.listener.reserved.AgentListenerLoader;
import org.talend.studio.ai.assistant.extension.agent.reserved.utils.AgentAttrs;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantGlobalConfiguration;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantLoaders;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.llm.StudioChatMemoryProvider;

public interface IAgentBuilder {

	/**
	 * An {@link IAgentBuilder} and an {@link IAgentDefinition} have the same id.
	 * 
	 * @return Agent ID
	 */
	default String getId() {
		// The id is read from the definition on every call, so the builder and its definition
		// cannot disagree.
		return getAgentDefinition().getId();
	}
	
	/**
	 * Build an agent in an agentic way.
	 * 
	 * @param runtimeConfig current runtime configuration
	 * @return {@link AgentExecutor}
	 * @throws Throwable in case of failure.
	 */
	AgentExecutor buildAgent(AssistantRuntimeConfiguration runtimeConfig) throws Throwable;
	
	/**
	 * Get the underlying {@link IAgentDefinition}.
	 * 
	 * @return {@link IAgentDefinition}
	 */
	IAgentDefinition getAgentDefinition();
	
	/**
	 * Get the global configuration of Assistant.
	 * 
	 * @return {@link AssistantGlobalConfiguration}
	 */
	AssistantGlobalConfiguration getGlobalConfiguration();
	
	/**
	 * Get all or built-in agent listeners of this agent.
	 * 
	 * @return list of {@link IAgentListener}
	 */
	default List<IAgentListener> getAgentListeners() {
		// A set merges both sources, so an ID that is both declared and registered is resolved
		// only once. HashSet gives no fixed iteration order, so the order of the returned
		// listeners is not fixed either.
		Set<String> listenerIds = new HashSet<>();
		IAgentDefinition agentDefinition = getAgentDefinition();

		List<String> agentListenerIds = agentDefinition.getAgentListenerIds();
		if (agentListenerIds != null && !agentListenerIds.isEmpty()) {
			listenerIds.addAll(agentListenerIds);
		}
		
		// Builders that the loader associates with this agent's id contribute only their IDs here.
		// They are resolved again through getListenerBuilder below, like the declared IDs.
		AgentListenerLoader agentListenerLoader = getGlobalConfiguration().getLoaders().getAgentListenerLoader();
		Set<AgentListenerBuilder> listenerBuildersForAgent = agentListenerLoader.getListenerBuildersForAgent(getId());
		if (listenerBuildersForAgent != null && !listenerBuildersForAgent.isEmpty()) {
			listenerIds.addAll(listenerBuildersForAgent.stream().map(AgentListenerBuilder::getId).toList());
		}
		
		if (listenerIds.isEmpty()) {
			// When neither source names a listener, the result is an immutable empty list, so
			// callers must not add to it.
			return Collections.emptyList();
		}

		List<IAgentListener> agentListeners = new LinkedList<>();
		for (String agentListenerId : listenerIds) {
			AgentListenerBuilder listenerBuilder = agentListenerLoader.getListenerBuilder(agentListenerId);
			if (listenerBuilder == null) {
				// An ID with no registered builder is reported through ExceptionHandler and
				// skipped, so one missing listener does not stop the others from loading.
				ExceptionHandler.process(new Exception("AgentListener " + agentListenerId + " not found."));
				
			} else {
				List<IAgentListener> listeners = listenerBuilder.getListeners();
				if (listeners != null && !listeners.isEmpty()) {
					// Listeners from all builders are concatenated. Unlike the IDs, the listener
					// instances themselves are not deduplicated.
					agentListeners.addAll(listeners);
				}
			}
		}

		return agentListeners;
	}
	
	/**
	 * Create {@link AgentAttrs} of agent.
	 * 
	 * @param runtimeConfig  runtime configuration
	 * @param chatMemoryProvider  chat memory provider
	 * @return {@link AgentAttrs}
	 */
	default AgentAttrs createAgentAttribute(AssistantRuntimeConfiguration runtimeConfig, StudioChatMemoryProvider chatMemoryProvider) {
		// Each call wraps the chat memory provider in a new AgentOptions and takes the streaming
		// listener from the given runtime configuration, so the attributes reflect that
		// configuration at call time.
		return new AgentAttrs(runtimeConfig.getStreamingEventListener(), runtimeConfig, getAgentDefinition(), new AgentOptions(chatMemoryProvider));
	}
	
	/**
	 * Get all or built-in activation detectors of this agent.
	 * 
	 * @return activation detector list
	 */
	default List<IActivationDetector> getActivationDetectors() {
		// Works like getAgentListeners but uses the activation detector loader: IDs are merged and
		// deduplicated, missing builders are reported and skipped, and an empty result is an
		// immutable empty list.
		Set<String> detectorIds = new HashSet<>();
		IAgentDefinition agentDefinition = getAgentDefinition();

		List<String> activationDetectorIds = agentDefinition.getActivationDetectorIds();
		if (activationDetectorIds != null && !activationDetectorIds.isEmpty()) {
			detectorIds.addAll(activationDetectorIds);
		}
		
		ActivationDetectorLoader activationDetectorLoader = getGlobalConfiguration().getLoaders().getActivationDetectorLoader();
		Set<ActivationDetectorBuilder> detectorBuildersForAgent = activationDetectorLoader.getDetectorBuildersForAgent(getId());
		if (detectorBuildersForAgent != null && !detectorBuildersForAgent.isEmpty()) {
			detectorIds.addAll(detectorBuildersForAgent.stream().map(ActivationDetectorBuilder::getId).toList());
		}
		
		if (detectorIds.isEmpty()) {
			return Collections.emptyList();
		}
		
		List<IActivationDetector> activationDetectors = new LinkedList<>();
		for (String detectorId : detectorIds) {
			ActivationDetectorBuilder detectorBuilder = activationDetectorLoader.getBuilder(detectorId);
			if (detectorBuilder == null) {
				ExceptionHandler.process(new Exception("Can't find activation detector for " + detectorId));

			} else {
				List<IActivationDetector> detectors = detectorBuilder.getDetectors();
				if (detectors != null && !detectors.isEmpty()) {
					activationDetectors.addAll(detectors);
				}
			}
		}

		return activationDetectors;
	}

	/**
	 * Build agent details data.
	 * 
	 * @return An agent data object.
	 */
	default Map<String, Object> buildAgentDetails() {
		// A fresh visited set means a top-level call always describes this agent.
		return buildAgentDetails(new HashSet<String>());
	}

	/**
	 * Build sub-agent details data.
	 * 
	 * @param visited Visited agent IDs.
	 * @return A sub-agent data object.
	 */
	default Map<String, Object> buildAgentDetails(Set<String> visited) {
		String id = getId();
		// The visited set is shared and mutated. Once an id is in it, any later call with the same
		// set for that id returns an immutable empty map, so walking several agents with one set
		// describes each agent once.
		if (visited.contains(id)) {
			return Collections.emptyMap();
		}
		visited.add(id);
		
		// LinkedHashMap keeps the output keys in the order id, name, listener, detector.
		LinkedHashMap<String,Object> details = new LinkedHashMap<>();
		details.put("id", id);
		
		IAgentDefinition ad = getAgentDefinition();
		details.put("name", ad.getName());

		AssistantGlobalConfiguration globalConfig = getGlobalConfiguration();
		AssistantLoaders loaders = globalConfig.getLoaders();

		// Listener
		Set<String> listenerIds = new HashSet<>();
		// Uses the same two-source merge as getAgentListeners, but only reports IDs and does not
		// check that a builder exists for each one.
		List<String> agentListenerIds = ad.getAgentListenerIds();
		if (agentListenerIds != null && !agentListenerIds.isEmpty()) {
			listenerIds.addAll(agentListenerIds);
		}
		Set<AgentListenerBuilder> listenerBuildersForAgent = loaders.getAgentListenerLoader().getListenerBuildersForAgent(id);
		if (listenerBuildersForAgent != null && !listenerBuildersForAgent.isEmpty()) {
			listenerIds.addAll(listenerBuildersForAgent.stream().map(AgentListenerBuilder::getId).toList());
		}
		LinkedList<String> listenerList = new LinkedList<>(listenerIds);
		// A case-insensitive sort gives a stable order despite the HashSet; for example, {beta,
		// Alpha} becomes [Alpha, beta].
		listenerList.sort(String.CASE_INSENSITIVE_ORDER);
		details.put("listener", listenerList);
		
		// Activation Detector
		Set<String> detectorIds = new HashSet<>();
		List<String> activationDetectorIds = ad.getActivationDetectorIds();
		if (activationDetectorIds != null && !activationDetectorIds.isEmpty()) {
			detectorIds.addAll(activationDetectorIds);
		}
		Set<ActivationDetectorBuilder> detectorBuildersForAgent = loaders.getActivationDetectorLoader().getDetectorBuildersForAgent(id);
		if (detectorBuildersForAgent != null && !detectorBuildersForAgent.isEmpty()) {
			detectorIds.addAll(detectorBuildersForAgent.stream().map(ActivationDetectorBuilder::getId).toList());
		}
		LinkedList<String> detectorList = new LinkedList<>(detectorIds);
		detectorList.sort(String.CASE_INSENSITIVE_ORDER);
		// Detector IDs are merged and sorted the same way. An agent with no detectors gets an
		// empty list rather than a missing key.
		details.put("detector", detectorList);

		return details;
	}
	
}
