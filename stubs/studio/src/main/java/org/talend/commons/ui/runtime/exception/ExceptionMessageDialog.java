// Stand-in for the studio host: the studio's dialog that shows an error with its details.
package org.talend.commons.ui.runtime.exception;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows an error to the user, with the throwable's stack trace under the details button.
 */
public final class ExceptionMessageDialog {

    private ExceptionMessageDialog() {
    }

    /**
     * Opens the error dialog and waits until the user closes it. Must run on the display thread.
     *
     * @param parent the parent shell, or null
     */
    public static void openError(Shell parent, String title, String message, Throwable ex) {
        IStatus status = new Status(IStatus.ERROR, "org.talend.commons.ui", String.valueOf(ex), ex); //$NON-NLS-1$
        ErrorDialog.openError(parent, title, message, status);
    }
}
