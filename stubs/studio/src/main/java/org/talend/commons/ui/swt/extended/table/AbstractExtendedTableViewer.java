// Stand-in for the studio host: the studio's table viewer bound to a table model.
package org.talend.commons.ui.swt.extended.table;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.talend.commons.ui.swt.tableviewer.TableViewerCreator;

/**
 * A table that shows the beans of its model and follows the model's changes. The subclass declares the columns.
 *
 * @param <B> the bean type
 */
public abstract class AbstractExtendedTableViewer<B> {

    private final TableViewerCreator<B> tableViewerCreator;

    private final Runnable refresher = this::refresh;

    private ExtendedTableModel<B> extendedTableModel;

    protected AbstractExtendedTableViewer(ExtendedTableModel<B> extendedTableModel, Composite parent) {
        tableViewerCreator = new TableViewerCreator<>(parent);
        createColumns(tableViewerCreator, tableViewerCreator.getTable());
        setExtendedTableModel(extendedTableModel);
    }

    /**
     * Declares the columns of the table.
     */
    protected abstract void createColumns(TableViewerCreator<B> tableViewerCreator, Table table);

    public TableViewerCreator<B> getTableViewerCreator() {
        return tableViewerCreator;
    }

    public Table getTable() {
        return tableViewerCreator.getTable();
    }

    public ExtendedTableModel<B> getExtendedTableModel() {
        return extendedTableModel;
    }

    /**
     * Shows the beans of the model from now on.
     */
    public void setExtendedTableModel(ExtendedTableModel<B> extendedTableModel) {
        if (this.extendedTableModel != null) {
            this.extendedTableModel.removeChangeListener(refresher);
        }
        this.extendedTableModel = extendedTableModel;
        if (extendedTableModel != null) {
            extendedTableModel.addChangeListener(refresher);
        }
        refresh();
    }

    private void refresh() {
        if (getTable().isDisposed()) {
            return;
        }
        tableViewerCreator.setInput(extendedTableModel == null ? null : extendedTableModel.getBeansList());
    }
}
