/*
 * Extends the TCK component installer task, supplying only its own class through the overridden
 * `getInstallerClass` hook.
 */
package org.talend.studio.components.tck.claude;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class ClaudeInstaller extends TCKComponentInstallerTask {

    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        return ClaudeInstaller.class;
    }

}
