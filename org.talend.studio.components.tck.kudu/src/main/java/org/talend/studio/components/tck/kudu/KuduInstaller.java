/*
 * Concrete TCK component installer task that names itself as the installer class.
 */
package org.talend.studio.components.tck.kudu;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

/**
 * An implementation of {@link TCKComponentInstallerTask}.
 *
 */
public class KuduInstaller extends TCKComponentInstallerTask {

	@Override
	protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
		// Returns this subclass, not the base task type.
		return KuduInstaller.class;
	}

}
