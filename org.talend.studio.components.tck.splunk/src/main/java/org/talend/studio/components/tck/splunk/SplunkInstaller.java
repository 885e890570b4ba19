/*
 * Extends the shared TCK component installer task for Splunk, changing only the installer class it
 * reports.
 */
package org.talend.studio.components.tck.splunk;

import org.talend.core.model.utils.BaseComponentInstallerTask;
import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

/**
 * Installer task for the Splunk TCK component.
 */
public class SplunkInstaller extends TCKComponentInstallerTask {

    /**
     * Returns this concrete subclass rather than a base type, for the inherited task to use.
     */
    @Override
    protected Class<? extends BaseComponentInstallerTask> getInstallerClass() {
        return SplunkInstaller.class;
    }

}
