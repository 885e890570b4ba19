/*
 * Preferences page that shows the editable file permission table, backed by the AI assistant
 * plugin's store.
 */
package org.talend.studio.ai.assistant.pref.permission;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.talend.studio.ai.assistant.AiAssistantPlugin;
import org.talend.studio.ai.assistant.permission.FilePermissionController;

public class FilePermissionPrefPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

  /**
   * Page identifier, equal to this class's fully qualified name.
   */
  public final static String PREF_ID = "org.talend.studio.ai.assistant.pref.permission.FilePermissionPrefPage";

  public FilePermissionPrefPage() {
    super(FieldEditorPreferencePage.GRID);
    setPreferenceStore(AiAssistantPlugin.get().getPreferenceStore());

  }

  @Override
  protected void createFieldEditors() {
      // Wires the table view to the shared helper and the permission controller, then registers it
      // as a field editor so the page's load and store handling includes it.
      FilePermissionView filePermissionView = new FilePermissionView("FilePermissionPrefPage.list", "", getFieldEditorParent(), FilePermissionHelper.getInstance(),  FilePermissionController.get());
      addField(filePermissionView);
  }

  @Override
  public void init(IWorkbench workbench) {
  }

}
