/*
 * Extends TCKComponentInstallerTask only by returning its own class from getInstallerClass, so
 * every other behaviour comes from the base task.
 */
package org.talend.studio.components.tck.ollama;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class OllamaInstaller extends TCKComponentInstallerTask {

    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        return OllamaInstaller.class;
    }

}
