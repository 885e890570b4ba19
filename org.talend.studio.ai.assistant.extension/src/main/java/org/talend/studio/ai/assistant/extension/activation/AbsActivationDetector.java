/*
 * Turns a subclass's list of agent ids into a detector result: detect calls detectAgents and wraps
 * a non-empty list in an immutable ActivationDetectorResult, or returns null when the list is null
 * or empty.
 */
package org.talend.studio.ai.assistant.extension.activation;

import java.util.List;

import org.talend.studio.ai.assistant.extension.model.IFocusedItems;

public abstract class AbsActivationDetector implements IActivationDetector {

	public static class ActivationDetectorResult implements IActivationDetectorResult {

		private final List<String> agentIds;

		/**
		 * List.of rejects null elements, so a null id in the array throws NullPointerException
		 * here.
		 */
		public ActivationDetectorResult(String... agentIds) {
			super();
			this.agentIds = List.of(agentIds);
		}

		@Override
		public List<String> getAgentIds() {
			return agentIds;
		}
	}

	@Override
	public IActivationDetectorResult detect(IFocusedItems focusedItems) {
		var agentIds = detectAgents(focusedItems);
		if (agentIds != null && !agentIds.isEmpty()) {
			return new ActivationDetectorResult(agentIds.toArray(new String[0]));
		} else {
			return null;
		}
	}

	protected abstract List<String> detectAgents(IFocusedItems focusedItems);

}
