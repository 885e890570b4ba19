/*
 * Toolbar beside the file permission table that lays its buttons out in a vertical column. It
 * returns no copy, export or import button and gives a customised add button. Pressing add asks
 * the table's model for a new bean and pre-fills it.
 */
package org.talend.studio.ai.assistant.pref.permission;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.talend.commons.ui.swt.advanced.dataeditor.ExtendedToolbarView;
import org.talend.commons.ui.swt.advanced.dataeditor.button.AddPushButton;
import org.talend.commons.ui.swt.advanced.dataeditor.button.AddPushButtonForExtendedTable;
import org.talend.commons.ui.swt.advanced.dataeditor.button.CopyPushButton;
import org.talend.commons.ui.swt.advanced.dataeditor.button.ExportPushButton;
import org.talend.commons.ui.swt.advanced.dataeditor.button.ImportPushButton;
import org.talend.commons.ui.swt.extended.table.AbstractExtendedTableViewer;
import org.talend.studio.ai.assistant.permission.FilePermissionBean;

public class FilePermissionToolBar extends ExtendedToolbarView {

  public FilePermissionToolBar(Composite parent, int style, AbstractExtendedTableViewer extendedTableViewer) {
    super(parent, style, extendedTableViewer);
  }

  @Override
  protected void createComponents(Composite parentComposite) {
    // Runs the superclass setup first, then replaces the toolbar's layout with a vertical row
    // layout so the buttons stack in a column.
    super.createComponents(parentComposite);
    RowLayout layout = new RowLayout(SWT.VERTICAL);
    toolbar.setLayout(layout);
  }

  @Override
  protected CopyPushButton createCopyPushButton() {
    return null;
  }

  @Override
  protected ExportPushButton createExportPushButton() {
    return null;
  }

  @Override
  protected ImportPushButton createImportPushButton() {
    return null;
  }

  @Override
  protected AddPushButton createAddPushButton() {
      // The add button delegates object creation to createNewParameter, so new rows come from the
      // table's own model.
      return new AddPushButtonForExtendedTable(toolbar, getExtendedTableViewer()) {
          @Override
          protected Object getObjectToAdd() {
              return createNewParameter();
          }
      };
  }

  protected FilePermissionBean createNewParameter() {
      // A viewer built on any model other than FilePermissionModel would fail here with a
      // ClassCastException.
      FilePermissionModel extendedTableModel = (FilePermissionModel) getExtendedTableViewer().getExtendedTableModel();
      FilePermissionBean filePermission = extendedTableModel.createBeanInstance();
      // New rows start with the path "hello" and the folder flag set, and the other flags keep the
      // bean's defaults.
      filePermission.setPath("hello");
      filePermission.setFolder(true);
      return filePermission;
  }

}
