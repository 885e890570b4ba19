// Stand-in for the studio host: the studio's converter between a bean's property values and a cell editor's values.
package org.talend.commons.ui.runtime.swt.tableviewer.behavior;

import org.eclipse.jface.viewers.CellEditor;

/**
 * Converts between the values of a bean's property ("original typed" values) and the values a cell editor works with,
 * and gives the text shown in the cell. The default keeps the values as they are.
 */
public abstract class CellEditorValueAdapter {

    /**
     * The property value of the value the editor gives.
     */
    public Object getOriginalTypedValue(CellEditor cellEditor, Object cellEditorTypedValue) {
        return cellEditorTypedValue;
    }

    /**
     * The editor value of the property value.
     */
    public Object getCellEditorTypedValue(CellEditor cellEditor, Object originalTypedValue) {
        return originalTypedValue;
    }

    /**
     * The text shown in the cell for the property value of the bean.
     */
    public String getColumnText(CellEditor cellEditor, Object bean, Object originalTypedValue) {
        return originalTypedValue == null ? "" : String.valueOf(originalTypedValue); //$NON-NLS-1$
    }
}
