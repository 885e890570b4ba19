/*
 * Extends the component installer task and reports this subclass as the installer class the base
 * task requests.
 */
package org.talend.studio.components.di.rabbitmq;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class RabbitmqInstaller extends TCKComponentInstallerTask {
    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        // Returns this subclass itself rather than the base task type.
        return RabbitmqInstaller.class;
    }
}
