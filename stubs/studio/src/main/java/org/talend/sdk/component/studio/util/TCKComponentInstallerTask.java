// Stand-in for the studio host: the base class of the installers of component-kit (TCK) components.
package org.talend.sdk.component.studio.util;

import org.talend.core.model.utils.BaseComponentInstallerTask;

/**
 * Installs the component-kit components of the installer class's bundle. It keeps the base return type of
 * {@link #getInstallerClass()}, so subclasses may narrow it or not.
 */
public abstract class TCKComponentInstallerTask extends BaseComponentInstallerTask {
}
