// Stand-in for the studio host: the studio's builder of a table viewer over a list of beans.
package org.talend.commons.ui.swt.tableviewer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

/**
 * A table viewer that shows a list of beans, one row a bean, with the columns declared by
 * {@link TableViewerCreatorColumn}s. The columns share the table's width by their weights.
 *
 * @param <B> the bean type
 */
public class TableViewerCreator<B> {

    private final TableViewer tableViewer;

    private final List<TableViewerCreatorColumn> columns = new ArrayList<>();

    public TableViewerCreator(Composite parent) {
        tableViewer = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        tableViewer.setContentProvider(ArrayContentProvider.getInstance());
        Table table = tableViewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        table.addControlListener(new ControlAdapter() {

            @Override
            public void controlResized(ControlEvent e) {
                layoutColumns();
            }
        });
    }

    public Table getTable() {
        return tableViewer.getTable();
    }

    public TableViewer getTableViewer() {
        return tableViewer;
    }

    /**
     * Shows the beans of the list.
     */
    public void setInput(List<B> beans) {
        tableViewer.setInput(beans);
    }

    void addColumn(TableViewerCreatorColumn column) {
        columns.add(column);
        layoutColumns();
    }

    /**
     * Gives each column its share of the table's width by weight, never less than its minimum width.
     */
    void layoutColumns() {
        Table table = getTable();
        if (table.isDisposed() || columns.isEmpty()) {
            return;
        }
        int width = table.getClientArea().width;
        int totalWeight = columns.stream().mapToInt(TableViewerCreatorColumn::getWeight).sum();
        for (TableViewerCreatorColumn column : columns) {
            int share = totalWeight > 0 ? width * column.getWeight() / totalWeight : width / columns.size();
            column.getTableColumn().setWidth(Math.max(column.getMinimumWidth(), share));
        }
    }
}
