/*
 * Contract for detectors that map the focused items to a result naming agent ids.
 */
package org.talend.studio.ai.assistant.extension.activation;

import java.util.List;

import org.talend.studio.ai.assistant.extension.model.IFocusedItems;

public interface IActivationDetector {

	public IActivationDetectorResult detect(IFocusedItems focusedItems);

	public interface IActivationDetectorResult {

		public List<String> getAgentIds();

	}

}
