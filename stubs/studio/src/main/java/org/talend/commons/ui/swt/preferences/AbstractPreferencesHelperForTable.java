// Stand-in for the studio host: the studio's helper that tells a preference table its store and bean accessors.
package org.talend.commons.ui.swt.preferences;

import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.talend.commons.utils.data.bean.IBeanPropertyAccessors;

/**
 * Tells a preference table where its preferences are kept and how to read and write the properties of its beans.
 */
public abstract class AbstractPreferencesHelperForTable {

    /**
     * The accessors of the beans' properties, one a column.
     */
    @SuppressWarnings("rawtypes")
    public abstract List<IBeanPropertyAccessors> getBeanPropertyAccessors();

    public abstract IPreferenceStore getPreferenceStore();
}
