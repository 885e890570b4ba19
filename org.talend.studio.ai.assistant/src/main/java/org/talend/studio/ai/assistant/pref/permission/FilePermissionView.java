/*
 * Builds the preference-page table that edits the AI assistant's file permission rows, each row a
 * FilePermissionBean. createControl puts the toolbar and the table side by side, and createColumns
 * adds a text column for the path and combo columns for the folder flag and the read flag. Each
 * column reaches its bean property through an accessor picked by index from FilePermissionHelper.
 * doLoad swaps in a fresh model and fills it from the controller's list, and doStore sends the
 * table's current rows back. Each combo column maps Boolean.FALSE and Boolean.TRUE to two
 * localized labels.
 */
package org.talend.studio.ai.assistant.pref.permission;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.talend.commons.ui.runtime.swt.tableviewer.behavior.CellEditorValueAdapter;
import org.talend.commons.ui.runtime.swt.tableviewer.behavior.ComboEditorValueAdapter;
import org.talend.commons.ui.swt.advanced.dataeditor.ExtendedToolbarView;
import org.talend.commons.ui.swt.extended.table.AbstractExtendedTableViewer;
import org.talend.commons.ui.swt.extended.table.ExtendedTableModel;
import org.talend.commons.ui.swt.preferences.AbstractPreferenceTableEditorView;
import org.talend.commons.ui.swt.preferences.AbstractPreferencesHelperForTable;
import org.talend.commons.ui.swt.tableviewer.TableViewerCreator;
import org.talend.commons.ui.swt.tableviewer.TableViewerCreatorColumn;
import org.talend.commons.utils.data.bean.IBeanPropertyAccessors;
import org.talend.studio.ai.assistant.i18n.Messages;
import org.talend.studio.ai.assistant.permission.FilePermissionBean;
import org.talend.studio.ai.assistant.permission.FilePermissionController;

/**
 * Table editor for the AI assistant's file permissions. Rows are loaded from and stored to
 * FilePermissionController, not read from the preference store directly.
 */
public class FilePermissionView extends AbstractPreferenceTableEditorView<FilePermissionBean> {

    /**
     * Source of rows for loadData and target of doStore. It is kept exactly as passed, with no
     * null check, so a null controller fails only when loading or storing.
     */
    private FilePermissionController filePermissionController;

    /**
     * The controller is assigned after super(...) returns, so it is available only from then on.
     */
    public FilePermissionView(String name, String labelText, Composite parent, AbstractPreferencesHelperForTable preferencesHelper, FilePermissionController filePermissionController) {
        super(name, labelText, parent, preferencesHelper);
        this.filePermissionController = filePermissionController;
    }

    @Override
    protected void createControl(Composite parent) {
        // Must run first, because the base class builds the table editor view whose composite,
        // toolbar and table get layout data below.
        super.createControl(parent);

        // FILL_BOTH fills the cell in both directions, and GRAB_HORIZONTAL also takes extra width
        // from the parent. Extra height is not grabbed.
        GridData gd = new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL);

        getTableEditorView().getMainComposite().setLayoutData(gd);

        // Assumes the base class gave the main composite a GridLayout; any other layout fails this
        // cast. Two columns put the toolbar and the table in one row.
        final GridLayout layout = (GridLayout) getTableEditorView().getMainComposite().getLayout();
        layout.numColumns = 2;

        // A new GridData is made for each control, since SWT layout data belongs to one control
        // and must not be shared.
        gd = new GridData();
        // The toolbar is centered in its cell and pinned to the top, so it does not stretch with
        // the table's height.
        gd.horizontalAlignment = GridData.CENTER;
        gd.verticalAlignment = GridData.BEGINNING;
        getTableEditorView().getExtendedToolbar().getToolbar().setLayoutData(gd);

        // The table fills its cell and takes the spare width, so it widens with the page while the
        // toolbar keeps its natural size.
        gd = new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL);
        getTableEditorView().getTable().setLayoutData(gd);
    }

    /**
     * Needs at least three accessors from FilePermissionHelper, or beanPropertyAccessors.get(2) in
     * createReadColumn throws IndexOutOfBoundsException.
     */
    @Override
    protected void createColumns(TableViewerCreator<FilePermissionBean> tableViewerCreator, Table table) {
        // Accessors are taken by position. Each create method relies on the index order set in
        // FilePermissionHelper.
        final List<IBeanPropertyAccessors> beanPropertyAccessors = FilePermissionHelper.getInstance().getBeanPropertyAccessors();
        // Call order here sets the left-to-right column order: path, type, then read.
        createPathColumn(tableViewerCreator, table, beanPropertyAccessors);
        createFileTypeColumn(tableViewerCreator, table, beanPropertyAccessors);
        createReadColumn(tableViewerCreator, table, beanPropertyAccessors);
    }

    @Override
    public ExtendedTableModel<FilePermissionBean> createModel() {
        // Returns a new instance on every call, which doLoad relies on to discard whatever the
        // previous model held.
        return new FilePermissionModel();
    }

    @Override
    protected void doLoad() {
        // A new model is made on each load, so rows edited but not stored are dropped before the
        // controller's list is registered.
        tableEditorView.setExtendedTableModel(createModel());
        loadData();
    }

    private void loadData() {
        // The list is taken from the controller on each load, so the table shows the controller's
        // state as of that call.
        tableEditorView.getExtendedTableModel().registerDataList(filePermissionController.getFilePermissionBeanList());
    }

    @Override
    protected void doStore() {
        // Hands the table's current rows to the controller as the whole new set of permissions.
        filePermissionController.setFilePermissionBeans(getList());
    }

    /**
     * Replaces the base toolbar with a FilePermissionToolBar bound to the same table viewer.
     */
    @Override
    protected ExtendedToolbarView initToolBar(Composite parent, AbstractExtendedTableViewer<FilePermissionBean> extendedTableViewer) {
        // The vertical toolbar without copy, import or export buttons.
        return new FilePermissionToolBar(parent, SWT.NONE, extendedTableViewer);
    }

    /**
     * A free-text column over accessor index 0. Edits go through the accessor, but the shown text
     * comes straight from getPath.
     */
    protected TableViewerCreatorColumn createPathColumn(final TableViewerCreator<FilePermissionBean> tableViewerCreator, Table table, final List<IBeanPropertyAccessors> beanPropertyAccessors) {
        TableViewerCreatorColumn column = new TableViewerCreatorColumn(tableViewerCreator);
        column.setTitle(Messages.getString("FilePermissionView.table.path"));
        column.setToolTipHeader(Messages.getString("FilePermissionView.table.path"));
        // Index 0 is the path accessor.
        column.setBeanPropertyAccessors(beanPropertyAccessors.get(0));
        // Weight 20 against 10 for the other columns gives the path column twice their share of
        // width.
        column.setWeight(20);
        column.setModifiable(true);
        // Keeps the column from shrinking below 20, twice the floor of the combo columns.
        column.setMinimumWidth(20);
        // The editor is parented on the table argument, unlike the combo editors, which use
        // tableViewerCreator.getTable().
        column.setCellEditor(new TextCellEditor(table));
        // The cast assumes every row is a FilePermissionBean; any other element type throws
        // ClassCastException here.
        column.setLabelProvider((bean) -> ((FilePermissionBean) bean).getPath());
        return column;
    }

    /**
     * The combo column for the folder flag. Stored values are Booleans, shown as one of two
     * localized labels.
     */
    protected TableViewerCreatorColumn createFileTypeColumn(final TableViewerCreator<FilePermissionBean> tableViewerCreator, Table table, final List<IBeanPropertyAccessors> beanPropertyAccessors) {
        // Index 0 is the file label and index 1 the folder label. getItems must list values in the
        // same order, FALSE then TRUE.
        final List<String> items = List.of(Messages.getString("FilePermissionView.table.type.file"),
                Messages.getString("FilePermissionView.table.type.folder"));
        // The adapter converts between the Boolean in the bean and the combo's text. Its first
        // argument is the file label.
        CellEditorValueAdapter comboValueAdapter = new ComboEditorValueAdapter(items.get(0)) {

            @Override
            public Object[] getItems(CellEditor cellEditor) {
                // Exactly two values, one per label. Adding a label needs a value at the same
                // position here, or positions stop lining up.
                return new Object[] { Boolean.FALSE, Boolean.TRUE };
            }

            @Override
            public String getColumnText(CellEditor cellEditor, Object bean, Object originalTypedValue) {
                // Only Boolean.TRUE shows as folder. FALSE and null both show as file.
                return Boolean.TRUE.equals(originalTypedValue) ? items.get(1) : items.get(0);
            }

        };

        // Column set-up mirrors the path column, but with a combo editor instead of a text editor.
        TableViewerCreatorColumn column = new TableViewerCreatorColumn(tableViewerCreator);
        column.setTitle(Messages.getString("FilePermissionView.table.type"));
        column.setToolTipHeader(Messages.getString("FilePermissionView.table.type"));
        // Index 1 is the folder flag.
        column.setBeanPropertyAccessors(beanPropertyAccessors.get(1));
        // With path at 20 and type and read at 10, the three columns that createColumns adds share
        // 40 weight units. Path gets one half of the width; type and read get one quarter each.
        column.setWeight(10);
        column.setModifiable(true);
        column.setMinimumWidth(10);

        // The labels are passed as a String array in list order, so combo index 0 is file and
        // index 1 is folder. The anonymous subclass adds a hook on doSetValue.
        ComboBoxCellEditor cellEditor = new ComboBoxCellEditor(tableViewerCreator.getTable(), items.toArray(new String[0]), SWT.NONE) {

            private FilePermissionBean filePermissionBean;

            @Override
            protected void doSetValue(Object newvalue) {
                // The base class sets the combo value first; only after that is the current table
                // selection looked up.
                super.doSetValue(newvalue);
                // JFace getFirstElement returns null on an empty selection, so the recorded bean
                // can be null. With several rows selected, only the first one is kept.
                IStructuredSelection selection = (IStructuredSelection) FilePermissionView.this
                        .getTableViewerCreator()
                        .getTableViewer()
                        .getStructuredSelection();
                // Records the first selected row whenever the editor receives a value.
                filePermissionBean = (FilePermissionBean) selection.getFirstElement();
            }

            @Override
            protected void fireApplyEditorValue() {
            }

        };
        // JFace's ComboBoxCellEditor uses a CCombo as its control, which is what this cast relies
        // on.
        CCombo enableCombo = (CCombo) cellEditor.getControl();
        // Read-only combo: the user can only pick one of the two entries, never type free text.
        enableCombo.setEditable(false);
        // Pairs the editor with the adapter, so values going in and out of the bean stay Booleans
        // while the combo works with labels.
        column.setCellEditor(cellEditor, comboValueAdapter);

        return column;
    }

    /**
     * Built like the type column, but bound to accessor index 2 with ask and allow labels.
     */
    protected TableViewerCreatorColumn createReadColumn(final TableViewerCreator<FilePermissionBean> tableViewerCreator, Table table, final List<IBeanPropertyAccessors> beanPropertyAccessors) {
        // Index 0 is ask and index 1 is allow, matching FALSE and TRUE in getItems.
        final List<String> items = List.of(Messages.getString("FilePermissionView.table.permission.ask"),
                Messages.getString("FilePermissionView.table.permission.allow"));
        // As in the type column, the first label, ask here, is handed to the adapter.
        CellEditorValueAdapter comboValueAdapter = new ComboEditorValueAdapter(items.get(0)) {

            @Override
            public Object[] getItems(CellEditor cellEditor) {
                return new Object[] { Boolean.FALSE, Boolean.TRUE };
            }

            @Override
            public String getColumnText(CellEditor cellEditor, Object bean, Object originalTypedValue) {
                // A null flag shows as ask, the same as FALSE.
                return Boolean.TRUE.equals(originalTypedValue) ? items.get(1) : items.get(0);
            }

        };

        // The title and the header tooltip both use the read label.
        TableViewerCreatorColumn column = new TableViewerCreatorColumn(tableViewerCreator);
        column.setTitle(Messages.getString("FilePermissionView.table.permission.read"));
        column.setToolTipHeader(Messages.getString("FilePermissionView.table.permission.read"));
        // Index 2 is the read accessor.
        column.setBeanPropertyAccessors(beanPropertyAccessors.get(2));
        // Weight 10, the same as the type column, so read and type always get equal width.
        column.setWeight(10);
        column.setModifiable(true);
        column.setMinimumWidth(10);

        // The combo labels keep list order: index 0 is ask, index 1 is allow.
        ComboBoxCellEditor cellEditor = new ComboBoxCellEditor(tableViewerCreator.getTable(), items.toArray(new String[0]), SWT.NONE) {

            private FilePermissionBean filePermissionBean;

            @Override
            protected void doSetValue(Object newvalue) {
                // The value is applied first, then the first selected row is recorded, exactly as
                // in the type column.
                super.doSetValue(newvalue);
                IStructuredSelection selection = (IStructuredSelection) FilePermissionView.this
                        .getTableViewerCreator()
                        .getTableViewer()
                        .getStructuredSelection();
                filePermissionBean = (FilePermissionBean) selection.getFirstElement();
            }

            @Override
            protected void fireApplyEditorValue() {
            }

        };
        CCombo enableCombo = (CCombo) cellEditor.getControl();
        // Read-only so that only ask or allow can be chosen.
        enableCombo.setEditable(false);
        // Attaches the ask/allow editor and its Boolean adapter to the read column.
        column.setCellEditor(cellEditor, comboValueAdapter);

        return column;
    }

    /**
     * Same structure as the read column, bound to accessor index 3. It needs at least four
     * accessors from FilePermissionHelper.
     */
    protected TableViewerCreatorColumn createWriteColumn(final TableViewerCreator<FilePermissionBean> tableViewerCreator, Table table, final List<IBeanPropertyAccessors> beanPropertyAccessors) {
        // Same ask/allow mapping as the read column: FALSE shows ask, TRUE shows allow.
        final List<String> items = List.of(Messages.getString("FilePermissionView.table.permission.ask"),
                Messages.getString("FilePermissionView.table.permission.allow"));
        // Ask is passed to the adapter, as in the read column.
        CellEditorValueAdapter comboValueAdapter = new ComboEditorValueAdapter(items.get(0)) {

            @Override
            public Object[] getItems(CellEditor cellEditor) {
                return new Object[] { Boolean.FALSE, Boolean.TRUE };
            }

            @Override
            public String getColumnText(CellEditor cellEditor, Object bean, Object originalTypedValue) {
                // A null or FALSE flag shows as ask; only Boolean.TRUE shows as allow.
                return Boolean.TRUE.equals(originalTypedValue) ? items.get(1) : items.get(0);
            }

        };

        TableViewerCreatorColumn column = new TableViewerCreatorColumn(tableViewerCreator);
        column.setTitle(Messages.getString("FilePermissionView.table.permission.write"));
        column.setToolTipHeader(Messages.getString("FilePermissionView.table.permission.write"));
        // Index 3 is the write accessor.
        column.setBeanPropertyAccessors(beanPropertyAccessors.get(3));
        column.setWeight(10);
        column.setModifiable(true);
        column.setMinimumWidth(10);

        // Parented on tableViewerCreator.getTable(), like the other combo editors.
        ComboBoxCellEditor cellEditor = new ComboBoxCellEditor(tableViewerCreator.getTable(), items.toArray(new String[0]), SWT.NONE) {

            private FilePermissionBean filePermissionBean;

            @Override
            protected void doSetValue(Object newvalue) {
                super.doSetValue(newvalue);
                IStructuredSelection selection = (IStructuredSelection) FilePermissionView.this
                        .getTableViewerCreator()
                        .getTableViewer()
                        .getStructuredSelection();
                filePermissionBean = (FilePermissionBean) selection.getFirstElement();
            }

            @Override
            protected void fireApplyEditorValue() {
            }

        };
        CCombo enableCombo = (CCombo) cellEditor.getControl();
        // Read-only, so the cell can hold only ask or allow.
        enableCombo.setEditable(false);
        column.setCellEditor(cellEditor, comboValueAdapter);

        return column;
    }

    /**
     * Same structure as the read column, bound to accessor index 4. It needs at least five
     * accessors.
     */
    protected TableViewerCreatorColumn createCreationColumn(final TableViewerCreator<FilePermissionBean> tableViewerCreator, Table table, final List<IBeanPropertyAccessors> beanPropertyAccessors) {
        // Same ask/allow mapping as the read column, applied to the create flag.
        final List<String> items = List.of(Messages.getString("FilePermissionView.table.permission.ask"),
                Messages.getString("FilePermissionView.table.permission.allow"));
        CellEditorValueAdapter comboValueAdapter = new ComboEditorValueAdapter(items.get(0)) {

            @Override
            public Object[] getItems(CellEditor cellEditor) {
                return new Object[] { Boolean.FALSE, Boolean.TRUE };
            }

            @Override
            public String getColumnText(CellEditor cellEditor, Object bean, Object originalTypedValue) {
                // For example, a bean whose create flag is Boolean.TRUE shows allow, and one
                // holding null shows ask.
                return Boolean.TRUE.equals(originalTypedValue) ? items.get(1) : items.get(0);
            }

        };

        TableViewerCreatorColumn column = new TableViewerCreatorColumn(tableViewerCreator);
        column.setTitle(Messages.getString("FilePermissionView.table.permission.create"));
        column.setToolTipHeader(Messages.getString("FilePermissionView.table.permission.create"));
        // Index 4 is the create accessor.
        column.setBeanPropertyAccessors(beanPropertyAccessors.get(4));
        column.setWeight(10);
        column.setModifiable(true);
        column.setMinimumWidth(10);

        ComboBoxCellEditor cellEditor = new ComboBoxCellEditor(tableViewerCreator.getTable(), items.toArray(new String[0]), SWT.NONE) {

            private FilePermissionBean filePermissionBean;

            @Override
            protected void doSetValue(Object newvalue) {
                super.doSetValue(newvalue);
                IStructuredSelection selection = (IStructuredSelection) FilePermissionView.this
                        .getTableViewerCreator()
                        .getTableViewer()
                        .getStructuredSelection();
                filePermissionBean = (FilePermissionBean) selection.getFirstElement();
            }

            @Override
            protected void fireApplyEditorValue() {
            }

        };
        CCombo enableCombo = (CCombo) cellEditor.getControl();
        enableCombo.setEditable(false);
        column.setCellEditor(cellEditor, comboValueAdapter);

        return column;
    }

    /**
     * Same structure as the read column, bound to accessor index 5. It needs at least six
     * accessors, or the get(5) call throws IndexOutOfBoundsException.
     */
    protected TableViewerCreatorColumn createDeleteColumn(final TableViewerCreator<FilePermissionBean> tableViewerCreator, Table table, final List<IBeanPropertyAccessors> beanPropertyAccessors) {
        // Same ask/allow mapping as the read column, applied to the delete flag.
        final List<String> items = List.of(Messages.getString("FilePermissionView.table.permission.ask"),
                Messages.getString("FilePermissionView.table.permission.allow"));
        CellEditorValueAdapter comboValueAdapter = new ComboEditorValueAdapter(items.get(0)) {

            @Override
            public Object[] getItems(CellEditor cellEditor) {
                return new Object[] { Boolean.FALSE, Boolean.TRUE };
            }

            @Override
            public String getColumnText(CellEditor cellEditor, Object bean, Object originalTypedValue) {
                // The same TRUE to allow, otherwise ask mapping as the other permission columns.
                return Boolean.TRUE.equals(originalTypedValue) ? items.get(1) : items.get(0);
            }

        };

        TableViewerCreatorColumn column = new TableViewerCreatorColumn(tableViewerCreator);
        column.setTitle(Messages.getString("FilePermissionView.table.permission.delete"));
        column.setToolTipHeader(Messages.getString("FilePermissionView.table.permission.delete"));
        // Index 5 is the delete accessor.
        column.setBeanPropertyAccessors(beanPropertyAccessors.get(5));
        column.setWeight(10);
        column.setModifiable(true);
        column.setMinimumWidth(10);

        ComboBoxCellEditor cellEditor = new ComboBoxCellEditor(tableViewerCreator.getTable(), items.toArray(new String[0]), SWT.NONE) {

            private FilePermissionBean filePermissionBean;

            @Override
            protected void doSetValue(Object newvalue) {
                super.doSetValue(newvalue);
                IStructuredSelection selection = (IStructuredSelection) FilePermissionView.this
                        .getTableViewerCreator()
                        .getTableViewer()
                        .getStructuredSelection();
                filePermissionBean = (FilePermissionBean) selection.getFirstElement();
            }

            @Override
            protected void fireApplyEditorValue() {
            }

        };
        CCombo enableCombo = (CCombo) cellEditor.getControl();
        enableCombo.setEditable(false);
        // Attaches the ask/allow combo and its Boolean adapter to the delete column.
        column.setCellEditor(cellEditor, comboValueAdapter);

        return column;
    }

}
