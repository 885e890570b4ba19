// Stand-in for the studio host: the studio's base of the push buttons of a table's toolbar.
package org.talend.commons.ui.swt.advanced.dataeditor.button;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.talend.commons.ui.swt.extended.table.AbstractExtendedTableViewer;

/**
 * A push button of a table's toolbar that acts on the table when pressed.
 */
public abstract class ExtendedPushButton {

    private final AbstractExtendedTableViewer<?> extendedTableViewer;

    protected ExtendedPushButton(Composite parent, AbstractExtendedTableViewer<?> extendedTableViewer, String text) {
        this.extendedTableViewer = extendedTableViewer;
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                handleSelection();
            }
        });
    }

    public AbstractExtendedTableViewer<?> getExtendedTableViewer() {
        return extendedTableViewer;
    }

    /**
     * Acts on the table; called when the button is pressed.
     */
    protected abstract void handleSelection();
}
