/*
 * Maps file permission beans to and from the AI assistant plugin's preference store for a table
 * editor. One lazily created shared instance is handed to the preference page's view. The base
 * helper reaches the store through getPreferenceStore and each bean property through the ordered
 * accessor list built here.
 */
package org.talend.studio.ai.assistant.pref.permission;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.talend.commons.ui.swt.preferences.AbstractPreferencesHelperForTable;
import org.talend.commons.utils.data.bean.IBeanPropertyAccessors;
import org.talend.studio.ai.assistant.AiAssistantPlugin;
import org.talend.studio.ai.assistant.permission.FilePermissionBean;

public class FilePermissionHelper extends AbstractPreferencesHelperForTable {

  /**
   * Shared instance; null until the first getInstance call.
   */
  private static FilePermissionHelper inst;

  /**
   * Creates the helper on the first call and returns that same object on every later call.
   */
  public static FilePermissionHelper getInstance() {
    if (inst == null) {
      inst = new FilePermissionHelper();
    }
    return inst;
  }

  @Override
  public List<IBeanPropertyAccessors> getBeanPropertyAccessors() {
    // Builds a fresh accessor list on each call instead of caching one.
    return createFilePermissionBeanPropertyAccessors();
  }

  @Override
  public IPreferenceStore getPreferenceStore() {
    return AiAssistantPlugin.get().getPreferenceStore();
  }

  /**
   * Builds six accessors in a fixed order: path as a String, then the folder, read, write, create
   * and delete flags as Booleans. List position is all that tells them apart, so reordering or
   * inserting entries changes which property each index maps to.
   */
  protected List<IBeanPropertyAccessors> createFilePermissionBeanPropertyAccessors() {
    List<IBeanPropertyAccessors> list = new ArrayList<>();

    list.add(new IBeanPropertyAccessors<FilePermissionBean, String>() {

      @Override
      public String get(FilePermissionBean bean) {
        return bean.getPath();
      }

      @Override
      public void set(FilePermissionBean bean, String value) {
        bean.setPath(value);
      }

    });

    list.add(new IBeanPropertyAccessors<FilePermissionBean, Boolean>() {

      @Override
      public Boolean get(FilePermissionBean bean) {
        return bean.isFolder();
      }

      @Override
      public void set(FilePermissionBean bean, Boolean value) {
        bean.setFolder(value);
      }

    });

    list.add(new IBeanPropertyAccessors<FilePermissionBean, Boolean>() {

      @Override
      public Boolean get(FilePermissionBean bean) {
        return bean.isAllowRead();
      }

      @Override
      public void set(FilePermissionBean bean, Boolean value) {
        bean.setAllowRead(value);
      }

    });

    list.add(new IBeanPropertyAccessors<FilePermissionBean, Boolean>() {

      @Override
      public Boolean get(FilePermissionBean bean) {
        return bean.isAllowWrite();
      }

      @Override
      public void set(FilePermissionBean bean, Boolean value) {
        bean.setAllowWrite(value);
      }

    });

    list.add(new IBeanPropertyAccessors<FilePermissionBean, Boolean>() {

      @Override
      public Boolean get(FilePermissionBean bean) {
        return bean.isAllowCreate();
      }

      @Override
      public void set(FilePermissionBean bean, Boolean value) {
        bean.setAllowCreate(value);
      }

    });

    list.add(new IBeanPropertyAccessors<FilePermissionBean, Boolean>() {

      @Override
      public Boolean get(FilePermissionBean bean) {
        return bean.isAllowDelete();
      }

      @Override
      public void set(FilePermissionBean bean, Boolean value) {
        bean.setAllowDelete(value);
      }

    });

    return list;
  }

}
