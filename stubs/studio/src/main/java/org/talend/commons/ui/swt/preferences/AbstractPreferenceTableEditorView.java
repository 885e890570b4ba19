// Stand-in for the studio host: the studio's field editor that edits a list of beans in a table.
package org.talend.commons.ui.swt.preferences;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.talend.commons.ui.swt.advanced.dataeditor.ExtendedToolbarView;
import org.talend.commons.ui.swt.advanced.dataeditor.TableEditorView;
import org.talend.commons.ui.swt.extended.table.AbstractExtendedTableViewer;
import org.talend.commons.ui.swt.extended.table.ExtendedTableModel;
import org.talend.commons.ui.swt.tableviewer.TableViewerCreator;

/**
 * A field editor of a preference page that edits a list of beans in a table with a toolbar (add, remove), the cells
 * being edited in place. The subclass declares the columns, makes the model and loads and stores the beans
 * ({@link #getList()}); restoring the defaults empties the table.
 *
 * @param <B> the bean type
 */
public abstract class AbstractPreferenceTableEditorView<B> extends FieldEditor {

    /**
     * The table and its toolbar.
     */
    protected TableEditorView<B> tableEditorView;

    /**
     * The helper given at creation.
     */
    protected AbstractPreferencesHelperForTable preferencesHelper;

    public AbstractPreferenceTableEditorView(String name, String labelText, Composite parent,
            AbstractPreferencesHelperForTable preferencesHelper) {
        // FieldEditor's constructor creates the controls
        super(name, labelText, parent);
        this.preferencesHelper = preferencesHelper;
    }

    /**
     * A new, empty model of the table.
     */
    public abstract ExtendedTableModel<B> createModel();

    /**
     * Declares the columns of the table.
     */
    protected abstract void createColumns(TableViewerCreator<B> tableViewerCreator, Table table);

    /**
     * Builds the toolbar of the table in the parent.
     */
    protected abstract ExtendedToolbarView initToolBar(Composite parent, AbstractExtendedTableViewer<B> extendedTableViewer);

    @Override
    protected void doFillIntoGrid(Composite parent, int numColumns) {
        String labelText = getLabelText();
        if (labelText != null && !labelText.isEmpty()) {
            Control label = getLabelControl(parent);
            GridData labelData = new GridData();
            labelData.horizontalSpan = numColumns;
            label.setLayoutData(labelData);
        }
        tableEditorView = new TableEditorView<B>(parent, createModel()) {

            @Override
            protected void createColumns(TableViewerCreator<B> tableViewerCreator, Table table) {
                AbstractPreferenceTableEditorView.this.createColumns(tableViewerCreator, table);
            }

            @Override
            protected ExtendedToolbarView initToolBar(Composite toolbarParent,
                    AbstractExtendedTableViewer<B> extendedTableViewer) {
                return AbstractPreferenceTableEditorView.this.initToolBar(toolbarParent, extendedTableViewer);
            }
        };
        GridData data = new GridData(GridData.FILL_BOTH);
        data.horizontalSpan = numColumns;
        tableEditorView.getMainComposite().setLayoutData(data);
    }

    @Override
    protected void adjustForNumColumns(int numColumns) {
        Object data = tableEditorView.getMainComposite().getLayoutData();
        if (data instanceof GridData) {
            ((GridData) data).horizontalSpan = numColumns;
        }
    }

    @Override
    public int getNumberOfControls() {
        return 1;
    }

    @Override
    protected void doLoadDefault() {
        tableEditorView.setExtendedTableModel(createModel());
        // the beans are not kept in the preference store: the emptied table is stored by doStore, not reset in the store
        setPresentsDefaultValue(false);
    }

    public TableEditorView<B> getTableEditorView() {
        return tableEditorView;
    }

    public TableViewerCreator<B> getTableViewerCreator() {
        return tableEditorView.getExtendedTableViewer().getTableViewerCreator();
    }

    /**
     * The beans of the table, in row order (a copy).
     */
    public List<B> getList() {
        return new ArrayList<>(tableEditorView.getExtendedTableModel().getBeansList());
    }
}
