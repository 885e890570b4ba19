/*
 * Installer task that differs from its base type only by reporting its own class through
 * getInstallerClass.
 */
package org.talend.studio.components.tck.aws.bedrock;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class AwsBedrockInstaller extends TCKComponentInstallerTask {

    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass(){
        // Returns this concrete subclass rather than the base type.
        return AwsBedrockInstaller.class;
    }
}
