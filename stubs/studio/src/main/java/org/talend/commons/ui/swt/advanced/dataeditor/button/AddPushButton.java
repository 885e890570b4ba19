// Stand-in for the studio host: the studio's button that adds a row to a table.
package org.talend.commons.ui.swt.advanced.dataeditor.button;

import org.eclipse.swt.widgets.Composite;
import org.talend.commons.ui.swt.extended.table.AbstractExtendedTableViewer;

/**
 * Adds a row to the table when pressed.
 */
public abstract class AddPushButton extends ExtendedPushButton {

    protected AddPushButton(Composite parent, AbstractExtendedTableViewer<?> extendedTableViewer) {
        super(parent, extendedTableViewer, "Add"); //$NON-NLS-1$
    }
}
