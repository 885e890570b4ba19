/*
 * Extends the component installer task and supplies only its own class through getInstallerClass.
 */
package org.talend.studio.components.bd.documentDB;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class DocumentDBInstaller extends TCKComponentInstallerTask {

    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        // Returns this subclass rather than the base type.
        return DocumentDBInstaller.class;
    }
}
