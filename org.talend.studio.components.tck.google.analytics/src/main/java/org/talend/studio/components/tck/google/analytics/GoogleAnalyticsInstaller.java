/*
 * Extends the shared component installer task and supplies only its own class through
 * getInstallerClass.
 */
package org.talend.studio.components.tck.google.analytics;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class GoogleAnalyticsInstaller extends TCKComponentInstallerTask {

    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        // Returns this exact class, not getClass(), so subclasses would report it too.
        return GoogleAnalyticsInstaller.class;
    }
}
