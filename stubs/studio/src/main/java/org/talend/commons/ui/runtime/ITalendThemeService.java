// Stand-in for the studio host: the studio's service that tells the UI theme.
package org.talend.commons.ui.runtime;

import org.eclipse.swt.widgets.Display;

/**
 * Tells which theme the UI shows.
 */
public interface ITalendThemeService {

    /**
     * The host's theme service: it follows the theme of the operating system.
     */
    static ITalendThemeService get() {
        return Display::isSystemDarkTheme;
    }

    /**
     * Whether the UI shows a dark theme.
     */
    boolean isDarkModeTheme();
}
