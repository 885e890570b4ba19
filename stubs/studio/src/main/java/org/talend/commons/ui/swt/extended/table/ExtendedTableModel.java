// Stand-in for the studio host: the studio's model of the beans a table edits.
package org.talend.commons.ui.swt.extended.table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The beans of a table, in row order. The model keeps its own list: registering a list copies it, and adding or
 * removing rows leaves the registered list unchanged.
 *
 * @param <B> the bean type
 */
public abstract class ExtendedTableModel<B> {

    private final List<B> beans = new ArrayList<>();

    private final List<Runnable> listeners = new ArrayList<>();

    /**
     * A new bean for a new row.
     */
    public abstract B createBeanInstance();

    /**
     * Replaces the rows with the beans of the list (none for null).
     */
    public void registerDataList(List<B> list) {
        beans.clear();
        if (list != null) {
            beans.addAll(list);
        }
        fireChanged();
    }

    /**
     * The beans, in row order (read-only view).
     */
    public List<B> getBeansList() {
        return Collections.unmodifiableList(beans);
    }

    /**
     * Inserts the bean at the index, or at the end for a null or out-of-range index.
     */
    public void add(B bean, Integer index) {
        if (index == null || index < 0 || index > beans.size()) {
            beans.add(bean);
        } else {
            beans.add(index, bean);
        }
        fireChanged();
    }

    public void remove(Collection<B> beansToRemove) {
        if (beans.removeAll(beansToRemove)) {
            fireChanged();
        }
    }

    /**
     * Called after each change of the rows.
     */
    void addChangeListener(Runnable listener) {
        listeners.add(listener);
    }

    void removeChangeListener(Runnable listener) {
        listeners.remove(listener);
    }

    private void fireChanged() {
        for (Runnable listener : new ArrayList<>(listeners)) {
            listener.run();
        }
    }
}
