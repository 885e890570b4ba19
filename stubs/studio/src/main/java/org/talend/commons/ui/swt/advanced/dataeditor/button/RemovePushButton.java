// Stand-in for the studio host: the studio's button that removes the selected rows of a table.
package org.talend.commons.ui.swt.advanced.dataeditor.button;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.talend.commons.ui.swt.extended.table.AbstractExtendedTableViewer;

/**
 * Removes the selected beans from the table's model.
 */
public class RemovePushButton extends ExtendedPushButton {

    public RemovePushButton(Composite parent, AbstractExtendedTableViewer<?> extendedTableViewer) {
        super(parent, extendedTableViewer, "Remove"); //$NON-NLS-1$
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    protected void handleSelection() {
        List selected = getExtendedTableViewer().getTableViewerCreator().getTableViewer().getStructuredSelection().toList();
        if (!selected.isEmpty()) {
            getExtendedTableViewer().getExtendedTableModel().remove(selected);
        }
    }
}
