/*
 * Reuses the inherited component installer task unchanged, only supplying this class as its
 * installer class.
 */
package org.talend.studio.components.tck.hadoopcluster;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class HadoopclusterInstaller extends TCKComponentInstallerTask {

    /**
     * A class literal, unlike getClass(), keeps returning this exact class even from subclasses.
     */
    @Override
    protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        return HadoopclusterInstaller.class;
    }
}
