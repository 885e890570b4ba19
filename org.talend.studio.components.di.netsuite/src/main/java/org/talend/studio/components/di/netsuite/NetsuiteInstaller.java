/*
 * Adapts the TCK component installer task for this package; its only change is to report this
 * class as the installer class.
 */
package org.talend.studio.components.di.netsuite;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class NetsuiteInstaller extends TCKComponentInstallerTask {

    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        // This returns the subclass, not the base class.
        return NetsuiteInstaller.class;
    }
}
