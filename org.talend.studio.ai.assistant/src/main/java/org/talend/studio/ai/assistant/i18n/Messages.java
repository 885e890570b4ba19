/*
 * Looks up localized strings in the "messages" resource bundle, handing lookup and formatting to
 * MessagesCore with this plugin's id. The shared bundle is loaded once at class initialization.
 * getStringFromBundle instead loads a bundle for the given locale and class loader on each call.
 */
package org.talend.studio.ai.assistant.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

import org.talend.commons.i18n.MessagesCore;

/**
 * An utility class for i18n message extract.
 */
public class Messages extends MessagesCore {

    private static final String BUNDLE_NAME = "messages"; //$NON-NLS-1$

    /**
     * Resolved with the default locale at class load; if the bundle is missing, the class fails to
     * initialize.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);

    public static String getString(final String key) {
        return getString(key, "org.talend.studio.ai.assistant", resourceBundle); //$NON-NLS-1$
    }

    public static String getString(final String key, final Object... args) {
        return MessagesCore.getString(key, "org.talend.studio.ai.assistant", resourceBundle, args); //$NON-NLS-1$
    }

    public static String getStringFromBundle(final String bundleName, final String key, Locale locale, final ClassLoader classLoader) {
        // The base name is fixed to "messages"; bundleName is only passed on to MessagesCore and
        // is not used to locate the bundle.
        ResourceBundle rb = ResourceBundle.getBundle("messages", locale, classLoader); //$NON-NLS-1$
        return MessagesCore.getString(key, bundleName, rb);
    }
}
