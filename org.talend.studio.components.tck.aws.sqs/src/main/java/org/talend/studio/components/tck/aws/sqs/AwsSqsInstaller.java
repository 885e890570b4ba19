/*
 * Plugs into the shared TCK component installer task, which asks this subclass for its own class.
 */
package org.talend.studio.components.tck.aws.sqs;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class AwsSqsInstaller extends TCKComponentInstallerTask {

    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        // Returns its own class literal rather than getClass(), so subclasses would still report
        // this type.
        return AwsSqsInstaller.class;
    }
}
