package org.talend.studio.components.di.workday;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

/**
 * Installer task that registers the Workday component in Talend Studio.
 */
public class WorkdayInstaller extends TCKComponentInstallerTask {

    /**
     * Each installer subclass hands its own concrete class to the shared base task.
     */
    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        return WorkdayInstaller.class;
    }
}
