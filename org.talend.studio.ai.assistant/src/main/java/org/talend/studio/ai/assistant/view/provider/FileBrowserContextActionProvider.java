/*
 * Lets the user pick one or more files in a native open dialog and turns each one into a
 * local-file focused item whose prompt text gives the path, extension and size. invoke opens the
 * dialog in the directory remembered from the last pick that was not cancelled. It joins the
 * dialog's filter path with each returned file name, and passes each path to createFocusedItem,
 * which builds its text with buildContextPrompt. The only state is lastDirectory, kept per
 * instance. Any failure goes to ExceptionHandler, and the items built so far are returned.
 */
package org.talend.studio.ai.assistant.view.provider;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.ui.runtime.image.EImage;
import org.talend.commons.ui.runtime.image.ImageProvider;
import org.talend.commons.ui.runtime.image.ImageUtils;
import org.talend.commons.ui.runtime.service.IAiAssistantService;
import org.talend.commons.ui.runtime.service.IAiAssistantService.FocusedItem;
import org.talend.commons.ui.runtime.service.IAiAssistantService.IFocusedItem;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;
import org.talend.studio.ai.assistant.i18n.Messages;

public class FileBrowserContextActionProvider implements IAiAssistantService.IContextActionProvider {

    /**
     * Filter path from the last dialog that was not cancelled. It stays null until then, and a
     * blank filter path never replaces it.
     */
    private String lastDirectory;

    @Override
    public String getMenuLabel() {
        return Messages.getString("FileBrowserContextActionProvider.menuLabel");
    }

    @Override
    public List<IFocusedItem> invoke() {
        List<IAiAssistantService.IFocusedItem> items = new LinkedList<>();
        try {
            // Display.getCurrent() is null off the SWT UI thread, so this must run on that thread;
            // otherwise the resulting exception is caught below and an empty list comes back.
            final FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN | SWT.MULTI);
            if (StringUtils.isNotBlank(lastDirectory)) {
                dialog.setFilterPath(lastDirectory);
            }
            // open returns null on cancel. Its non-null value is only used as that check, because
            // the full list of paths is rebuilt from the filter path and file names below.
            String selected = dialog.open();
            if (selected == null) {
                return items;
            }
            // remember the directory of the selection for the next time
            final String directory = dialog.getFilterPath();
            if (StringUtils.isNotBlank(directory)) {
                lastDirectory = directory;
            }
            final String[] fileNames = dialog.getFileNames();
            if (fileNames == null) {
                return items;
            }
            final List<String> paths = new ArrayList<>();
            for (String fileName : fileNames) {
                paths.add(new File(directory, fileName).getAbsolutePath());
            }
            for (String path : paths) {
                items.add(createFocusedItem(path));
            }
            return items;
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
        return items;
    }

    private IFocusedItem createFocusedItem(String path) {
        path = ExtensionUtils.formatFilePath(path);
        final File file = new File(path);
        final String label = file.getName();
        // The extension is the text after the last dot, so report.tar.gz gives gz and a name
        // without a dot gives an empty string.
        final String extension = StringUtils.defaultIfBlank(StringUtils.substringAfterLast(label, "."), "");
        // Directories and missing paths report size 0, because length is only read for regular
        // files.
        final long size = file.isFile() ? file.length() : 0;
        final String contextPrompt = buildContextPrompt(path, extension, size);
        // The formatted path is used both as the item id and inside the prompt, while the label is
        // just the file name.
        return new FocusedItem(Map.of(IFocusedItem.Keys.id, path), //
                IFocusedItem.Types.LocalFile, //
                ImageUtils.getImageNativePath(ImageProvider.getImageDesc(EImage.UNKNOWN_ICON)), //
                label, //
                contextPrompt);

    }

    /**
     * For example, /data/a.csv with extension csv and size 120 gives "File: /data/a.csv, type:
     * csv, size: 120 bytes". The type part is left out when the extension is blank.
     */
    private String buildContextPrompt(String path, String extension, long size) {
        final StringBuilder sb = new StringBuilder();
        sb.append("File: ").append(path);
        if (StringUtils.isNotBlank(extension)) {
            sb.append(", type: ").append(extension);
        }
        sb.append(", size: ").append(size).append(" bytes");
        return sb.toString();
    }
}
