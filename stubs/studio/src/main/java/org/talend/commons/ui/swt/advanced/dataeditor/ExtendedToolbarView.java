// Stand-in for the studio host: the studio's toolbar of a table editor.
package org.talend.commons.ui.swt.advanced.dataeditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.talend.commons.ui.swt.advanced.dataeditor.button.AddPushButton;
import org.talend.commons.ui.swt.advanced.dataeditor.button.AddPushButtonForExtendedTable;
import org.talend.commons.ui.swt.advanced.dataeditor.button.CopyPushButton;
import org.talend.commons.ui.swt.advanced.dataeditor.button.ExportPushButton;
import org.talend.commons.ui.swt.advanced.dataeditor.button.ImportPushButton;
import org.talend.commons.ui.swt.advanced.dataeditor.button.RemovePushButton;
import org.talend.commons.ui.swt.extended.table.AbstractExtendedTableViewer;

/**
 * The buttons that act on a table: add and remove, and the copy, export and import buttons a subclass supplies. A
 * factory method that returns null leaves its button out.
 */
public class ExtendedToolbarView {

    private final AbstractExtendedTableViewer<?> extendedTableViewer;

    private final int style;

    /**
     * The composite that holds the buttons.
     */
    protected Composite toolbar;

    public ExtendedToolbarView(Composite parent, int style, AbstractExtendedTableViewer<?> extendedTableViewer) {
        this.style = style;
        this.extendedTableViewer = extendedTableViewer;
        createComponents(parent);
    }

    /**
     * Creates the toolbar and its buttons in the parent.
     */
    protected void createComponents(Composite parent) {
        toolbar = new Composite(parent, style);
        toolbar.setLayout(new RowLayout(SWT.HORIZONTAL));
        createAddPushButton();
        createRemovePushButton();
        createCopyPushButton();
        createExportPushButton();
        createImportPushButton();
    }

    protected AddPushButton createAddPushButton() {
        return new AddPushButtonForExtendedTable(toolbar, extendedTableViewer);
    }

    protected RemovePushButton createRemovePushButton() {
        return new RemovePushButton(toolbar, extendedTableViewer);
    }

    protected CopyPushButton createCopyPushButton() {
        return null;
    }

    protected ExportPushButton createExportPushButton() {
        return null;
    }

    protected ImportPushButton createImportPushButton() {
        return null;
    }

    public Composite getToolbar() {
        return toolbar;
    }

    public AbstractExtendedTableViewer<?> getExtendedTableViewer() {
        return extendedTableViewer;
    }
}
