// Stand-in for the studio host: the studio's converter for the values of a combo cell editor.
package org.talend.commons.ui.runtime.swt.tableviewer.behavior;

import java.util.Arrays;
import java.util.Objects;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;

/**
 * For a {@link ComboBoxCellEditor}, whose value is the index of the chosen entry: the property value at index i is
 * {@code getItems(cellEditor)[i]}, shown as the combo's entry i. A property value that is not among the items selects
 * the default entry.
 */
public abstract class ComboEditorValueAdapter extends CellEditorValueAdapter {

    private final String defaultItem;

    /**
     * @param defaultItem the combo entry (its text) chosen for a value that is not among the items
     */
    public ComboEditorValueAdapter(String defaultItem) {
        this.defaultItem = defaultItem;
    }

    /**
     * The property values, in the order of the combo's entries.
     */
    public abstract Object[] getItems(CellEditor cellEditor);

    @Override
    public Object getCellEditorTypedValue(CellEditor cellEditor, Object originalTypedValue) {
        Object[] items = getItems(cellEditor);
        for (int i = 0; i < items.length; i++) {
            if (Objects.equals(items[i], originalTypedValue)) {
                return i;
            }
        }
        return getDefaultIndex(cellEditor);
    }

    @Override
    public Object getOriginalTypedValue(CellEditor cellEditor, Object cellEditorTypedValue) {
        Object[] items = getItems(cellEditor);
        int index = cellEditorTypedValue instanceof Integer ? (Integer) cellEditorTypedValue : -1;
        if (index < 0 || index >= items.length) {
            index = getDefaultIndex(cellEditor);
        }
        return index >= 0 && index < items.length ? items[index] : null;
    }

    @Override
    public String getColumnText(CellEditor cellEditor, Object bean, Object originalTypedValue) {
        String[] entries = getEntries(cellEditor);
        int index = (Integer) getCellEditorTypedValue(cellEditor, originalTypedValue);
        return index >= 0 && index < entries.length ? entries[index] : defaultItem;
    }

    private int getDefaultIndex(CellEditor cellEditor) {
        return Arrays.asList(getEntries(cellEditor)).indexOf(defaultItem);
    }

    private static String[] getEntries(CellEditor cellEditor) {
        return cellEditor instanceof ComboBoxCellEditor ? ((ComboBoxCellEditor) cellEditor).getItems() : new String[0];
    }
}
