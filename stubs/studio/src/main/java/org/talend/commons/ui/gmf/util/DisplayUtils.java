// Stand-in for the studio host: the studio's helpers around the display and the workbench windows.
package org.talend.commons.ui.gmf.util;

import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Finds the workbench window the user works in.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * The active workbench window, read on the display thread; the first window when none is active (e.g. while a
     * dialog has the focus); null when the workbench is not running or has no window.
     */
    public static IWorkbenchWindow getActiveWorkbenchWindow() {
        if (!PlatformUI.isWorkbenchRunning()) {
            return null;
        }
        IWorkbench workbench = PlatformUI.getWorkbench();
        return workbench.getDisplay().syncCall(() -> {
            IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
            if (window == null && workbench.getWorkbenchWindowCount() > 0) {
                window = workbench.getWorkbenchWindows()[0];
            }
            return window;
        });
    }
}
