// Stand-in for the studio host: the studio's button that imports rows of a table.
package org.talend.commons.ui.swt.advanced.dataeditor.button;

import org.eclipse.swt.widgets.Composite;
import org.talend.commons.ui.swt.extended.table.AbstractExtendedTableViewer;

/**
 * The Import button of a table's toolbar; the subclass does the work. The base toolbar has none.
 */
public abstract class ImportPushButton extends ExtendedPushButton {

    protected ImportPushButton(Composite parent, AbstractExtendedTableViewer<?> extendedTableViewer) {
        super(parent, extendedTableViewer, "Import"); //$NON-NLS-1$
    }
}
