// Stand-in for the studio host: the studio's base class of the component installer tasks.
package org.talend.core.model.utils;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * A task that installs the components shipped in the bundle of {@link #getInstallerClass()}. The host runs every task
 * registered through its extension point at start.
 */
public abstract class BaseComponentInstallerTask {

    /**
     * The class whose bundle holds the components to install.
     */
    protected abstract Class<? extends BaseComponentInstallerTask> getInstallerClass();

    /**
     * Installs the components of the installer class's bundle: the bundle is looked up and started, so that the
     * components it contributes are seen by the host. Returns false when the class is not loaded from a bundle.
     */
    public boolean install() throws Exception {
        Bundle bundle = FrameworkUtil.getBundle(getInstallerClass());
        if (bundle == null) {
            return false;
        }
        if (bundle.getState() != Bundle.ACTIVE && bundle.getState() != Bundle.STARTING) {
            bundle.start(Bundle.START_TRANSIENT);
        }
        return true;
    }
}
