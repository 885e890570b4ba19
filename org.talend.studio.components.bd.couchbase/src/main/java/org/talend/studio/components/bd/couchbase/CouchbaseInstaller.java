/*
 * Extends the TCK component installer task and supplies its own class through the
 * getInstallerClass hook.
 */
package org.talend.studio.components.bd.couchbase;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

/**
 * Component installer task for the Couchbase components.
 */
public class CouchbaseInstaller extends TCKComponentInstallerTask {

    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        // Returns the literal class rather than getClass(), so any subclass would still report
        // CouchbaseInstaller.
        return CouchbaseInstaller.class;
    }

}
