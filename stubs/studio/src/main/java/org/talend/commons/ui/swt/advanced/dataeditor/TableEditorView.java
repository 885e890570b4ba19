// Stand-in for the studio host: the studio's table editor (a table and its toolbar).
package org.talend.commons.ui.swt.advanced.dataeditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.talend.commons.ui.swt.extended.table.AbstractExtendedTableViewer;
import org.talend.commons.ui.swt.extended.table.ExtendedTableModel;
import org.talend.commons.ui.swt.tableviewer.TableViewerCreator;

/**
 * A main composite (with a {@link GridLayout}) that holds a table of the model's beans and the table's toolbar, in
 * that order. The subclass declares the columns and builds the toolbar.
 *
 * @param <B> the bean type
 */
public abstract class TableEditorView<B> {

    private final Composite mainComposite;

    private final AbstractExtendedTableViewer<B> extendedTableViewer;

    private final ExtendedToolbarView extendedToolbar;

    protected TableEditorView(Composite parent, ExtendedTableModel<B> model) {
        mainComposite = new Composite(parent, SWT.NONE);
        mainComposite.setLayout(new GridLayout());
        extendedTableViewer = new AbstractExtendedTableViewer<B>(model, mainComposite) {

            @Override
            protected void createColumns(TableViewerCreator<B> tableViewerCreator, Table table) {
                TableEditorView.this.createColumns(tableViewerCreator, table);
            }
        };
        extendedToolbar = initToolBar(mainComposite, extendedTableViewer);
    }

    /**
     * Declares the columns of the table.
     */
    protected abstract void createColumns(TableViewerCreator<B> tableViewerCreator, Table table);

    /**
     * Builds the toolbar of the table in the parent.
     */
    protected abstract ExtendedToolbarView initToolBar(Composite parent, AbstractExtendedTableViewer<B> extendedTableViewer);

    public Composite getMainComposite() {
        return mainComposite;
    }

    public ExtendedToolbarView getExtendedToolbar() {
        return extendedToolbar;
    }

    public AbstractExtendedTableViewer<B> getExtendedTableViewer() {
        return extendedTableViewer;
    }

    public Table getTable() {
        return extendedTableViewer.getTable();
    }

    public ExtendedTableModel<B> getExtendedTableModel() {
        return extendedTableViewer.getExtendedTableModel();
    }

    /**
     * Shows the beans of the model from now on.
     */
    public void setExtendedTableModel(ExtendedTableModel<B> model) {
        extendedTableViewer.setExtendedTableModel(model);
    }
}
