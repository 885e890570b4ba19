// Stand-in for the studio host: the studio's button that adds a bean to a table model.
package org.talend.commons.ui.swt.advanced.dataeditor.button;

import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Composite;
import org.talend.commons.ui.swt.extended.table.AbstractExtendedTableViewer;
import org.talend.commons.ui.swt.extended.table.ExtendedTableModel;

/**
 * Adds the bean of {@link #getObjectToAdd()} to the table's model, below the selected row (at the end when no row is
 * selected), then selects it.
 */
public class AddPushButtonForExtendedTable extends AddPushButton {

    public AddPushButtonForExtendedTable(Composite parent, AbstractExtendedTableViewer<?> extendedTableViewer) {
        super(parent, extendedTableViewer);
    }

    /**
     * The bean to add; by default a new bean of the model.
     */
    protected Object getObjectToAdd() {
        return getExtendedTableViewer().getExtendedTableModel().createBeanInstance();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    protected void handleSelection() {
        Object bean = getObjectToAdd();
        if (bean == null) {
            return;
        }
        ExtendedTableModel model = getExtendedTableViewer().getExtendedTableModel();
        TableViewer viewer = getExtendedTableViewer().getTableViewerCreator().getTableViewer();
        List<?> selected = viewer.getStructuredSelection().toList();
        Integer index = null;
        if (!selected.isEmpty()) {
            index = model.getBeansList().indexOf(selected.get(selected.size() - 1)) + 1;
        }
        model.add(bean, index);
        viewer.setSelection(new StructuredSelection(bean), true);
    }
}
