/*
 * Read-only view of a detector definition: its id, parent agent ids and detectors.
 */
package org.talend.studio.ai.assistant.extension.activation;

import java.util.List;

public interface IActivationDetectorDefinition {

	public String getId();

	public List<String> getParentAgentIds();

	public List<IActivationDetector> getDetectors();

}
