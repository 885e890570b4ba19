/*
 * Supplies its own class to the inherited component installer task through the getInstallerClass
 * override.
 */
package org.talend.studio.components.tck.cyberarkrest.connector;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class CyberarkRestConnectorInstaller extends TCKComponentInstallerTask {

    /**
     * Returns the literal class rather than getClass(), so even a subclass reports this class.
     */
    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        return CyberarkRestConnectorInstaller.class;
    }
}
