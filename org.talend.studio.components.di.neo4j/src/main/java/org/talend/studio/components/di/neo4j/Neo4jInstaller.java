/*
 * Extends the shared component installer task and reports this subclass to it as the installer
 * class.
 */
package org.talend.studio.components.di.neo4j;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class Neo4jInstaller extends TCKComponentInstallerTask {

    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        // Returns this concrete class rather than the base type, so the inherited task gets this
        // subclass.
        return Neo4jInstaller.class;
    }
}
