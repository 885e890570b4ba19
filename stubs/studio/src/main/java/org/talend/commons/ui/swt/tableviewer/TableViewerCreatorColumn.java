// Stand-in for the studio host: the studio's column of a table viewer over beans.
package org.talend.commons.ui.swt.tableviewer;

import java.util.function.Function;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TableColumn;
import org.talend.commons.ui.runtime.swt.tableviewer.behavior.CellEditorValueAdapter;
import org.talend.commons.utils.data.bean.IBeanPropertyAccessors;

/**
 * A column bound to one property of the beans through its accessors. Its cells show the label provider's text, else
 * the value adapter's text, else the value; a modifiable column with a cell editor edits the property, the edited value
 * going back to the bean through the accessors (converted by the value adapter when there is one).
 */
public class TableViewerCreatorColumn {

    private final TableViewerCreator<?> tableViewerCreator;

    private final TableViewerColumn viewerColumn;

    @SuppressWarnings("rawtypes")
    private IBeanPropertyAccessors beanPropertyAccessors;

    private CellEditor cellEditor;

    private CellEditorValueAdapter cellEditorValueAdapter;

    private Function<Object, String> labelProvider;

    private boolean modifiable;

    private int weight;

    private int minimumWidth;

    /**
     * Adds the column at the right of the table's columns.
     */
    public TableViewerCreatorColumn(TableViewerCreator<?> tableViewerCreator) {
        this.tableViewerCreator = tableViewerCreator;
        viewerColumn = new TableViewerColumn(tableViewerCreator.getTableViewer(), SWT.NONE);
        viewerColumn.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object bean) {
                return getCellText(bean);
            }
        });
        viewerColumn.setEditingSupport(new BeanEditingSupport());
        tableViewerCreator.addColumn(this);
    }

    public void setTitle(String title) {
        viewerColumn.getColumn().setText(title);
    }

    public void setToolTipHeader(String toolTip) {
        viewerColumn.getColumn().setToolTipText(toolTip);
    }

    @SuppressWarnings("rawtypes")
    public void setBeanPropertyAccessors(IBeanPropertyAccessors beanPropertyAccessors) {
        this.beanPropertyAccessors = beanPropertyAccessors;
    }

    public void setWeight(int weight) {
        this.weight = weight;
        tableViewerCreator.layoutColumns();
    }

    int getWeight() {
        return weight;
    }

    public void setMinimumWidth(int minimumWidth) {
        this.minimumWidth = minimumWidth;
        tableViewerCreator.layoutColumns();
    }

    int getMinimumWidth() {
        return minimumWidth;
    }

    TableColumn getTableColumn() {
        return viewerColumn.getColumn();
    }

    public void setModifiable(boolean modifiable) {
        this.modifiable = modifiable;
    }

    public void setCellEditor(CellEditor cellEditor) {
        setCellEditor(cellEditor, null);
    }

    public void setCellEditor(CellEditor cellEditor, CellEditorValueAdapter cellEditorValueAdapter) {
        this.cellEditor = cellEditor;
        this.cellEditorValueAdapter = cellEditorValueAdapter;
    }

    /**
     * Gives the text of the cell from the bean.
     */
    public void setLabelProvider(Function<Object, String> labelProvider) {
        this.labelProvider = labelProvider;
    }

    @SuppressWarnings("unchecked")
    private Object getValue(Object bean) {
        return beanPropertyAccessors == null ? null : beanPropertyAccessors.get(bean);
    }

    private String getCellText(Object bean) {
        if (labelProvider != null) {
            return labelProvider.apply(bean);
        }
        Object value = getValue(bean);
        if (cellEditorValueAdapter != null) {
            return cellEditorValueAdapter.getColumnText(cellEditor, bean, value);
        }
        return value == null ? "" : String.valueOf(value); //$NON-NLS-1$
    }

    /**
     * Edits the property of the bean with the column's cell editor.
     */
    private class BeanEditingSupport extends EditingSupport {

        BeanEditingSupport() {
            super(tableViewerCreator.getTableViewer());
        }

        @Override
        protected boolean canEdit(Object bean) {
            return modifiable && cellEditor != null && beanPropertyAccessors != null;
        }

        @Override
        protected CellEditor getCellEditor(Object bean) {
            return cellEditor;
        }

        @Override
        protected Object getValue(Object bean) {
            Object value = TableViewerCreatorColumn.this.getValue(bean);
            if (cellEditorValueAdapter != null) {
                return cellEditorValueAdapter.getCellEditorTypedValue(cellEditor, value);
            }
            return value == null ? "" : value; //$NON-NLS-1$
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void setValue(Object bean, Object editorValue) {
            Object value = editorValue;
            if (cellEditorValueAdapter != null) {
                value = cellEditorValueAdapter.getOriginalTypedValue(cellEditor, editorValue);
            }
            beanPropertyAccessors.set(bean, value);
            getViewer().update(bean, null);
        }
    }
}
