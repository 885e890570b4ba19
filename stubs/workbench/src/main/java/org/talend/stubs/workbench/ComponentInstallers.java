// Stand-in for the studio host: runs the component installer tasks that plug-ins register through its extension point.
package org.talend.stubs.workbench;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;
import org.talend.core.model.utils.BaseComponentInstallerTask;

/**
 * Reads the extension point {@value #EXTENSION_POINT} and installs each registered task once. A task that fails is
 * logged and does not stop the others.
 */
public final class ComponentInstallers {

    public static final String EXTENSION_POINT = "org.talend.stubs.workbench.componentInstallers"; //$NON-NLS-1$

    private ComponentInstallers() {
    }

    /**
     * Runs every registered task and returns how many installed their components.
     */
    public static int runAll() {
        ILog log = Platform.getLog(ComponentInstallers.class);
        int installed = 0;
        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
            String contributor = element.getContributor().getName();
            try {
                BaseComponentInstallerTask task = (BaseComponentInstallerTask) element.createExecutableExtension("class"); //$NON-NLS-1$
                if (task.install()) {
                    installed++;
                    log.info("Components installed: " + contributor); //$NON-NLS-1$
                } else {
                    log.warn("Components not installed: " + contributor); //$NON-NLS-1$
                }
            } catch (Exception | LinkageError e) {
                log.error("Component installer failed: " + contributor, e); //$NON-NLS-1$
            }
        }
        return installed;
    }
}
