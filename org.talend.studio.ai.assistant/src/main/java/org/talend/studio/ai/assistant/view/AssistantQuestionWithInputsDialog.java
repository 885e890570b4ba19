/*
 * Asks the user for the free-text inputs of an assistant question in a popup placed near a click
 * point. createDialogArea builds a scrollable column with one wrapped prompt label and one
 * multi-line text box per input. Every edit writes the text back into the question and re-runs
 * validate, which enables OK only while the question reports some non-empty input. createButtonBar
 * runs validate once the buttons exist, and constrainShellSize then caps the height, fixes the
 * width and positions the shell around the click point inside the monitor.
 */
package org.talend.studio.ai.assistant.view;

import java.util.LinkedHashMap;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.talend.commons.ui.runtime.service.IAiAssistantService;

public class AssistantQuestionWithInputsDialog extends Dialog {

    private IAiAssistantService.IAssistantQuestionWithInputs question;

    private Point clickPoint;

    public AssistantQuestionWithInputsDialog(final Shell parentShell,
            final IAiAssistantService.IAssistantQuestionWithInputs question, final Point clickPoint) {
        super(parentShell);
        // ON_TOP keeps the popup above the studio window, while RESIZE and MAX let the user
        // enlarge the text boxes.
        this.setShellStyle(SWT.ON_TOP | SWT.BORDER | SWT.MAX | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
        this.question = question;
        this.clickPoint = clickPoint;
        // The return code stays CANCEL unless OK is pressed, so closing the window from its title
        // bar counts as a cancel.
        this.setReturnCode(CANCEL); // by default, return cancel
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        final ScrolledComposite scrollPanel = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.BORDER);
        scrollPanel.setExpandHorizontal(true);
        // Expanding vertically together with setMinHeight below makes the content fill the
        // viewport when it fits and scroll once the shell is shorter than the content.
        scrollPanel.setExpandVertical(true);
        scrollPanel.setLayout(new FillLayout(SWT.VERTICAL));

        scrollPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        final Composite panel = new Composite(scrollPanel, SWT.NONE);
        scrollPanel.setContent(panel);

        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginHeight = 10;
        gridLayout.marginWidth = 10;
        gridLayout.verticalSpacing = 5;
        panel.setLayout(gridLayout);

        GridData gd;

        Label separator = new Label(panel, SWT.HORIZONTAL | SWT.SEPARATOR);
        gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        separator.setLayoutData(gd);

        // Each entry maps an input key to its prompt text, and the rows appear in the map's
        // insertion order; an empty map leaves only the top separator.
        final LinkedHashMap<String, String> inputPrompts = question.getInputPrompts();
        inputPrompts.forEach((key, value) -> {

            final Label label = new Label(panel, SWT.WRAP);
            label.setText(value);
            GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            label.setLayoutData(layoutData);

            final Text text = new Text(panel, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
            // Text boxes take the extra space, but each keeps at least 100 pixels of height.
            layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
            layoutData.minimumHeight = 100;
            text.setLayoutData(layoutData);
            // The question holds the values: each edit stores the whole text under this prompt's
            // key and then updates the OK state.
            text.addModifyListener(e -> {
                question.setInputValue(key, text.getText());
                validate();
            });

            final Label sep = new Label(panel, SWT.HORIZONTAL | SWT.SEPARATOR);
            layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            sep.setLayoutData(layoutData);
        });

        // The natural height is measured after all rows exist and becomes the scroll minimum, so a
        // shell capped at MAX_HEIGHT shows a vertical scrollbar.
        Point panelSize = panel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        scrollPanel.setMinHeight(panelSize.y);

        return scrollPanel;
    }

    @Override
    protected Control createButtonBar(final Composite parent) {

        // validate() looks up the OK button, which exists only after the superclass has built the
        // bar.
        final Control bar = super.createButtonBar(parent);
        validate();
        return bar;
    }

    /**
     * Upper bound on the shell height in pixels; taller content scrolls instead.
     */
    private static final int MAX_HEIGHT = 260;

    @Override
    protected void constrainShellSize() {

        super.constrainShellSize();

        final Shell shell = this.getShell();

        final Monitor monitor = shell.getMonitor();
        final Rectangle clientArea = monitor.getClientArea();
        final Rectangle bounds = shell.getBounds();
        // The height is only ever reduced to 260, never increased, while the width is always
        // forced to 400.
        if (MAX_HEIGHT < bounds.height) {
            bounds.height = MAX_HEIGHT;
        }
        bounds.width = 400;

        int limitLeftX = clientArea.x;
        int limitRightX = clientArea.x + clientArea.width;
        int limitTopY = clientArea.y;
        int limitBottomY = clientArea.y + clientArea.height;

        // The shell is centered horizontally on the click with its top edge 10 pixels above it; a
        // click at (1000, 500) gives x = 800, y = 490.
        bounds.x = clickPoint.x - bounds.width / 2;
        bounds.y = clickPoint.y - 10;

        // Each axis is clamped to one edge: a click at x = 1900 on a 1920-wide area starting at 0
        // gives x = 1700, whose right edge 2100 overflows, so x becomes 1520.
        if (bounds.x < limitLeftX) {
            bounds.x = limitLeftX;
        } else if (limitRightX < bounds.x + bounds.width) {
            bounds.x = limitRightX - bounds.width;
        }
        if (bounds.y < limitTopY) {
            bounds.y = limitTopY;
        } else if (limitBottomY < bounds.y + bounds.height) {
            bounds.y = limitBottomY - bounds.height;
        }

        shell.setBounds(bounds);
    }

    /**
     * OK is enabled exactly when the question does not report all inputs as empty.
     */
    private void validate() {
        this.getButton(OK).setEnabled(!question.isAllInputsEmpty());
    }

}
