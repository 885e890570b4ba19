/*
 * Subclasses the TCK component installer task and only overrides getInstallerClass to report its
 * own class.
 */
package org.talend.studio.components.tck.dynamodb;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class DynamodbInstaller extends TCKComponentInstallerTask {
    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        // Returns this concrete subclass, not the TCKComponentInstallerTask base type.
        return DynamodbInstaller.class;
    }
}
