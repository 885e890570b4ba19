// Stand-in for the studio host: the studio's base class of the plug-ins' message bundles.
package org.talend.commons.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads messages from a resource bundle. A missing key gives the key between exclamation marks.
 */
public abstract class MessagesCore {

    /**
     * The message of the key in the bundle.
     *
     * @param pluginId the plug-in that owns the bundle
     */
    public static String getString(String key, String pluginId, ResourceBundle resourceBundle) {
        if (resourceBundle == null) {
            return "!" + key + "!"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        try {
            return resourceBundle.getString(key);
        } catch (MissingResourceException e) {
            return "!" + key + "!"; //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * The message of the key in the bundle, with its {@link MessageFormat} arguments filled.
     */
    public static String getString(String key, String pluginId, ResourceBundle resourceBundle, Object... args) {
        return MessageFormat.format(getString(key, pluginId, resourceBundle), args);
    }
}
