/*
 * Defines an installer task that reuses the inherited installer behaviour and, through
 * getInstallerClass, reports this subclass as its installer class.
 */
package org.talend.studio.components.tck.httpclient.connector;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class HttpclientConnectorInstaller extends TCKComponentInstallerTask {

    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        return HttpclientConnectorInstaller.class;
    }
}
