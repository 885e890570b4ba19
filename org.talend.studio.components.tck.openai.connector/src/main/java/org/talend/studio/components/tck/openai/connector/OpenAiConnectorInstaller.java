/*
 * Specializes the shared component installer task, reporting this subclass as its installer class.
 */
package org.talend.studio.components.tck.openai.connector;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class OpenAiConnectorInstaller extends TCKComponentInstallerTask {


    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        return OpenAiConnectorInstaller.class;
    }

}
