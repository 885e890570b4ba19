/*
 * Asks for confirmation before an external URL is opened, showing the full URL read-only with a
 * security warning. confirm opens the dialog and maps its return code to a boolean. Of the three
 * buttons, Open closes with OK and Cancel closes with CANCEL. Copy keeps the dialog open, puts the
 * URL on the clipboard and shows a short message in feedbackLabel that a UI timer clears two
 * seconds later.
 */
package org.talend.studio.ai.assistant.view;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.talend.studio.ai.assistant.i18n.Messages;

public class ExternalLinkConfirmDialog extends Dialog {

    /**
     * An ID above CLIENT_ID stays clear of the JFace standard button IDs, so buttonPressed can
     * route it without closing the dialog.
     */
    private static final int COPY_ID = IDialogConstants.CLIENT_ID + 1;

    /**
     * Delay in milliseconds passed to timerExec.
     */
    private static final int COPIED_FEEDBACK_DELAY = 2000; // 2 seconds

    private final String url;

    /**
     * Created in createDialogArea and null before that, which showCopiedFeedback checks.
     */
    private Label feedbackLabel;

    public ExternalLinkConfirmDialog(Shell parentShell, String url) {
        super(parentShell);
        this.url = url;
    }

    /**
     * Only the Open button yields true; Cancel, Escape or closing the window all yield false.
     */
    public static boolean confirm(Shell parentShell, String url) {
        final int result = new ExternalLinkConfirmDialog(parentShell, url).open();
        if (result == IDialogConstants.OK_ID) {
            return true;
        }
        return false;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.getString("ExternalLinkConfirmDialog.title")); //$NON-NLS-1$
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 15;
        layout.marginHeight = 15;
        container.setLayout(layout);

        Label message = new Label(container, SWT.WRAP);
        message.setText(Messages.getString("ExternalLinkConfirmDialog.message")); //$NON-NLS-1$
        GridData messageData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        messageData.widthHint = 460;
        message.setLayoutData(messageData);

        // A read-only wrapped field lets a long URL wrap at 460 pixels and scroll once it passes
        // 60 pixels of height.
        Text urlText = new Text(container, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
        urlText.setText(url);
        GridData urlData = new GridData(SWT.FILL, SWT.FILL, true, true);
        urlData.widthHint = 460;
        urlData.heightHint = 60;
        urlText.setLayoutData(urlData);
        // The whole URL starts selected so it can be copied straight from the keyboard.
        urlText.setSelection(0, url.length());

        createSecurityWarning(container);

        // Starts empty and only reserves a row for the copy feedback.
        feedbackLabel = new Label(container, SWT.NONE);
        feedbackLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        return container;
    }

    private void createSecurityWarning(final Composite container) {
        Composite warningArea = new Composite(container, SWT.NONE);
        GridLayout warningLayout = new GridLayout(2, false);
        warningLayout.marginWidth = 0;
        warningLayout.marginHeight = 0;
        warningLayout.horizontalSpacing = 8;
        warningArea.setLayout(warningLayout);
        warningArea.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Label icon = new Label(warningArea, SWT.NONE);
        // A system image belongs to the display, so this dialog does not dispose it.
        icon.setImage(container.getDisplay().getSystemImage(SWT.ICON_WARNING));
        icon.setLayoutData(new GridData(SWT.CENTER, SWT.BEGINNING, false, false));

        Label warning = new Label(warningArea, SWT.WRAP);
        warning.setText(Messages.getString("ExternalLinkConfirmDialog.securityWarning")); //$NON-NLS-1$
        GridData warningData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // Narrower than the 460-pixel rows above to leave room for the icon and the 8-pixel gap.
        warningData.widthHint = 420;
        warning.setLayoutData(warningData);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, COPY_ID, Messages.getString("ExternalLinkConfirmDialog.copy"), false); //$NON-NLS-1$
        createButton(parent, IDialogConstants.OK_ID, Messages.getString("ExternalLinkConfirmDialog.open"), false); //$NON-NLS-1$
        // Cancel is the default button, so pressing Enter cancels rather than opening the link.
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Copy is handled here without closing; every other ID goes to the superclass, which
        // closes with that ID as the return code for OK and Cancel.
        if (buttonId == COPY_ID) {
            copyUrlToClipboard();
        } else {
            super.buttonPressed(buttonId);
        }
    }

    private void copyUrlToClipboard() {
        // The clipboard holds native resources, so finally disposes it even if setContents throws.
        Clipboard clipboard = new Clipboard(getShell().getDisplay());
        try {
            clipboard.setContents(new Object[] { url }, new Transfer[] { TextTransfer.getInstance() });
        } finally {
            clipboard.dispose();
        }
        showCopiedFeedback();
    }

    private void showCopiedFeedback() {
        if (feedbackLabel == null || feedbackLabel.isDisposed()) {
            return;
        }
        feedbackLabel.setText(Messages.getString("ExternalLinkConfirmDialog.copied")); //$NON-NLS-1$
        // The reset runs on the UI thread after the delay and checks disposal because the dialog
        // may have closed in the meantime.
        feedbackLabel.getDisplay().timerExec(COPIED_FEEDBACK_DELAY, () -> {
            if (!feedbackLabel.isDisposed()) {
                feedbackLabel.setText(""); //$NON-NLS-1$
            }
        });
    }

}
