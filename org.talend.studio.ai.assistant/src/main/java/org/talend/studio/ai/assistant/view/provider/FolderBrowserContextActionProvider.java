/*
 * Lets the user pick a single directory and returns it as one local-folder focused item, or an
 * empty list on cancel or error. As with the file picker, the chosen directory is remembered per
 * instance and used as the start location next time, and errors go to ExceptionHandler.
 */
package org.talend.studio.ai.assistant.view.provider;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.ui.runtime.image.EImage;
import org.talend.commons.ui.runtime.image.ImageProvider;
import org.talend.commons.ui.runtime.image.ImageUtils;
import org.talend.commons.ui.runtime.service.IAiAssistantService;
import org.talend.commons.ui.runtime.service.IAiAssistantService.FocusedItem;
import org.talend.commons.ui.runtime.service.IAiAssistantService.IFocusedItem;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;
import org.talend.studio.ai.assistant.i18n.Messages;

public class FolderBrowserContextActionProvider implements IAiAssistantService.IContextActionProvider {

    private String lastDirectory;

    @Override
    public String getMenuLabel() {
        return Messages.getString("FolderBrowserContextActionProvider.menuLabel");
    }

    @Override
    public List<IAiAssistantService.IFocusedItem> invoke() {
        List<IAiAssistantService.IFocusedItem> items = new LinkedList<>();
        try {
            // Display.getCurrent() needs the SWT UI thread; off it, the null shell call fails and
            // the catch below yields an empty list.
            DirectoryDialog dialog = new DirectoryDialog(Display.getCurrent().getActiveShell(), SWT.OPEN | SWT.NONE);
            if (StringUtils.isNotBlank(lastDirectory)) {
                dialog.setFilterPath(lastDirectory);
            }
            String selected = dialog.open();
            if (selected == null) {
                return items;
            }
            // Here the returned path itself is stored, since it is the chosen folder and not a
            // filter path.
            lastDirectory = selected;
            items.add(createFocusedItem(selected));
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
        return items;
    }

    private IFocusedItem createFocusedItem(String path) {
        path = ExtensionUtils.formatFilePath(path);
        final File folder = new File(path);
        // File.getName is empty for a filesystem root, so the label then falls back to the full
        // path.
        final String label = StringUtils.defaultIfBlank(folder.getName(), path);
        // The prompt carries only the path, with no size or contents.
        final String contextPrompt = "Folder: " + path;
        return new FocusedItem(Map.of(IFocusedItem.Keys.id, path), //
                IFocusedItem.Types.LocalFolder, //
                ImageUtils.getImageNativePath(ImageProvider.getImageDesc(EImage.BRANCH_FOLDER_ICON)), //
                label, //
                contextPrompt);
    }
}
