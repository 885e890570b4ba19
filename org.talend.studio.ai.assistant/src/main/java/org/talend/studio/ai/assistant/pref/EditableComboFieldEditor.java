/*
 * The editor keeps the combo text the user sees in step with the value field that doStore writes.
 * A modify listener turns typed or chosen text into a value with getValueForName and fires a
 * change only when that value differs. Loading goes through updateComboForValue, which maps a
 * stored value back to its label and sets the text with the updating flag raised so the listener
 * stays quiet. The combo is created lazily by getComboBoxControl, which doFillIntoGrid and
 * setEnabled both call.
 */
package org.talend.studio.ai.assistant.pref;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A combo field editor whose text can also be typed. Entries are {label, value} pairs: choosing
 * or typing a label stores its value, and any other typed text is stored as it is. With
 * addCustomEntry, a loaded value that is not among the entries is added to the list.
 */
public class EditableComboFieldEditor extends FieldEditor {

    /**
     * Created on the first call to getComboBoxControl; adjustForNumColumns expects it to exist
     * already.
     */
    private Combo combo;

    /**
     * The value to store, not the label shown; null stands for blank text and makes doStore reset
     * the preference to its default.
     */
    private String value;

    /**
     * Each row is {label, value}: index 0 is shown in the list, index 1 is stored.
     */
    private final String[][] entryNamesAndValues;

    private final boolean addCustomEntry;

    /**
     * True while the text is set by the editor itself, which is no user change.
     */
    private boolean updating;

    public EditableComboFieldEditor(String name, String labelText, String[][] entryNamesAndValues, Composite parent,
            boolean addCustomEntry) {
        // A null table becomes empty, so the loops need no null check and every text is stored as
        // typed.
        this.entryNamesAndValues = entryNamesAndValues == null ? new String[0][] : entryNamesAndValues;
        this.addCustomEntry = addCustomEntry;
        // init must run before createControl, since filling the grid reads the label text that
        // init sets.
        init(name, labelText);
        createControl(parent);
    }

    @Override
    protected void adjustForNumColumns(int numColumns) {
        // With several columns the label takes one and the combo the rest, so 3 columns give the
        // combo a span of 2, or 3 when there is no label.
        if (numColumns > 1) {
            Control control = getLabelControl();
            int left = numColumns;
            if (control != null) {
                ((GridData) control.getLayoutData()).horizontalSpan = 1;
                left = left - 1;
            }
            ((GridData) combo.getLayoutData()).horizontalSpan = left;
        } else {
            Control control = getLabelControl();
            if (control != null) {
                ((GridData) control.getLayoutData()).horizontalSpan = 1;
            }
            ((GridData) combo.getLayoutData()).horizontalSpan = 1;
        }
    }

    @Override
    protected void doFillIntoGrid(Composite parent, int numColumns) {
        int comboColumns = 1;
        if (numColumns > 1) {
            comboColumns = numColumns - 1;
        }
        Control control = getLabelControl(parent);
        GridData gd = new GridData();
        gd.horizontalSpan = 1;
        control.setLayoutData(gd);
        Combo comboControl = getComboBoxControl(parent);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = comboColumns;
        comboControl.setLayoutData(gd);
        comboControl.setFont(parent.getFont());
    }

    private Combo getComboBoxControl(Composite parent) {
        if (combo == null) {
            // DROP_DOWN without READ_ONLY is what lets the user type free text.
            combo = new Combo(parent, SWT.DROP_DOWN);
            combo.setFont(parent.getFont());
            for (String[] entry : entryNamesAndValues) {
                combo.add(entry[0], combo.getItemCount());
            }
            // Fires on every text change, typed or set by code, which is why the updating guard is
            // needed.
            combo.addModifyListener(e -> {
                if (updating) {
                    return;
                }
                String oldValue = value;
                value = getValueForName(combo.getText());
                // Retyping the same text, or typing a label whose value equals the current one,
                // fires nothing.
                if (!StringUtils.equals(oldValue, value)) {
                    // Cleared so that the page's store calls doStore instead of resetting the
                    // preference to its default.
                    setPresentsDefaultValue(false);
                    valueChanged(oldValue, value);
                }
            });
        }
        return combo;
    }

    @Override
    protected void doLoad() {
        updateComboForValue(getPreferenceStore().getString(getPreferenceName()));
    }

    @Override
    protected void doLoadDefault() {
        updateComboForValue(getPreferenceStore().getDefaultString(getPreferenceName()));
    }

    @Override
    protected void doStore() {
        // Blank text leaves value null, which resets the preference instead of storing an empty
        // string.
        if (value == null) {
            getPreferenceStore().setToDefault(getPreferenceName());
            return;
        }
        getPreferenceStore().setValue(getPreferenceName(), value);
    }

    @Override
    public int getNumberOfControls() {
        // One for the label, one for the combo.
        return 2;
    }

    /**
     * Shows the entry whose value or label is the given text, or else the text itself.
     */
    public void updateComboForValue(String valueOrLabel) {
        String label = valueOrLabel == null ? "" : valueOrLabel; //$NON-NLS-1$
        boolean found = false;
        for (String[] entry : entryNamesAndValues) {
            // Both the stored value and the label are accepted, so with the entry {"Fast", "f"}
            // either "f" or "Fast" shows Fast.
            if (label.equals(entry[1]) || label.equals(entry[0])) {
                label = entry[0];
                found = true;
                break;
            }
        }
        // Only unknown, non-blank text not yet in the list is added, so loading the same custom
        // value twice adds one item.
        if (!found && addCustomEntry && StringUtils.isNotBlank(label) && combo.indexOf(label) < 0) {
            combo.add(label);
        }
        // Raised around setText so the modify listener ignores this change and fires no event for
        // a load.
        updating = true;
        try {
            combo.setText(label);
        } finally {
            updating = false;
        }
        // Recomputed from the label, so a stored "f" stays "f" and custom text loses its
        // surrounding blanks.
        value = getValueForName(label);
    }

    /**
     * Fires VALUE to the page; subclasses may track the new value.
     */
    protected void valueChanged(String oldValue, String newValue) {
        fireValueChanged(VALUE, oldValue, newValue);
    }

    private String getValueForName(String name) {
        for (String[] entry : entryNamesAndValues) {
            // Labels match exactly and case-sensitively; "fast" would not select Fast and would be
            // stored as typed.
            if (entry[0].equals(name)) {
                return entry[1];
            }
        }
        return StringUtils.isBlank(name) ? null : name.strip();
    }

    @Override
    public void setEnabled(boolean enabled, Composite parent) {
        super.setEnabled(enabled, parent);
        // Going through getComboBoxControl creates the combo on the given parent if it does not
        // exist yet.
        getComboBoxControl(parent).setEnabled(enabled);
    }
}
