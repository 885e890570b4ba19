/*
 * Table model holding file permission beans, whose createBeanInstance supplies each new row the
 * toolbar adds.
 */
package org.talend.studio.ai.assistant.pref.permission;

import org.talend.commons.ui.swt.extended.table.ExtendedTableModel;
import org.talend.studio.ai.assistant.permission.FilePermissionBean;

public class FilePermissionModel extends ExtendedTableModel<FilePermissionBean> {

  @Override
  public FilePermissionBean createBeanInstance() {
    return new FilePermissionBean();
  }

}
