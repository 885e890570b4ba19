/*
 * Keeps per-path file access grants (read, write, create, delete) in memory and persists them as
 * JSON under the platform configuration area. Entries sit in a map keyed by the formatted path,
 * and each key holds a list so that a file entry and a folder entry can share the same path.
 * isAllow first looks for an entry of the same kind at the exact path, then walks up through
 * ancestor folder entries, and denies when nothing matches. alwaysAllowPath turns one flag on,
 * either in an existing entry or in a new one, and saves. The first call to get() builds the
 * instance, which loads the stored list and then adds a default read grant for the workspace root.
 */
package org.talend.studio.ai.assistant.permission;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.studio.ai.assistant.extension.model.ChatFilePermission;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;

public class FilePermissionController {

    /**
     * Created on the first get() call, and that creation reads the storage file from disk.
     */
    private static FilePermissionController inst;

    /**
     * Resolved once when the class initializes; save() creates the missing parent directories
     * before it writes.
     */
    private static final File storageFile = new File(
            Platform.getConfigurationLocation().getURL().getPath(),
            "ai_assistant/filePermission/list.json");

    public static FilePermissionController get() {
        if (inst == null) {
            inst = new FilePermissionController();
        }
        return inst;
    }


    /**
     * Keys are always passed through ExtensionUtils.formatFilePath, so callers must format paths
     * the same way for lookups to match. Entries added twice for the same path are appended, not
     * merged.
     */
    private final Map<String/*file path*/, List<FilePermissionBean>> filePermissionBeanMap = new ConcurrentHashMap<>();

    /**
     * Loads persisted entries at once, so the map is populated before any caller can query it.
     */
    FilePermissionController() {
        load();
    }

    /**
     * Changes only the flag that matches the operation and leaves the other three as they are.
     */
    private static void updatePermission(FilePermissionBean filePermissionBean, ChatFilePermission.Operation operation, boolean enable) {
        switch (operation) {
            case read -> filePermissionBean.setAllowRead(enable);
            case write -> filePermissionBean.setAllowWrite(enable);
            case create -> filePermissionBean.setAllowCreate(enable);
            case delete -> filePermissionBean.setAllowDelete(enable);
        }
    }

    /**
     * check if the operation is allowed to a file or a directory, if no permission is defined for the path,
     * the permissions of the nearest parent folder are used
     *
     * @param operation the operation
     * @param filePath  the file path
     * @param isFolder  if the filePath is a folder
     * @return if allowed
     */
    public boolean isAllow(ChatFilePermission.Operation operation, String filePath, boolean isFolder) {
        // Normalized so the lookup uses the same key format that addFilePermissionBean stores.
        filePath = ExtensionUtils.formatFilePath(filePath);

        List<FilePermissionBean> filePermissionBeans = getFilePermissionBeans(filePath, isFolder);

        if (filePermissionBeans.isEmpty()) {
            // The fallback applies only when the exact path has no entry of the same kind.
            // Example: folder /ws allows read and file /ws/a.txt has its own entry with read off,
            // so reading /ws/a.txt is denied and the parent is never consulted.
            filePermissionBeans = searchFilePermissionBeansFromParentOf(filePath);
        }

        // When several entries share a path and kind, only the first in the list decides.
        FilePermissionBean filePermissionBean = filePermissionBeans.isEmpty()
                ? null : filePermissionBeans.get(0);

        // not allow any path except explicit allow
        if (filePermissionBean == null) {
            return false;
        }

        boolean isAllow = false;
        switch (operation) {
            case read -> {
                isAllow = filePermissionBean.isAllowRead();
            }
            case write -> {
                isAllow = filePermissionBean.isAllowWrite();
            }
            case create -> {
                isAllow = filePermissionBean.isAllowCreate();
            }
            case delete -> {
                isAllow = filePermissionBean.isAllowDelete();
            }
        }

        return isAllow;
    }

    /**
     * Grants only the given operation and leaves the other flags as they are. Both an existing
     * bean and a new one are saved.
     */
    public void alwaysAllowPath(ChatFilePermission.Operation operation, String path, boolean isFolder) {
        path = ExtensionUtils.formatFilePath(path);

        // Only an entry of the same kind is reused; a folder entry at the same path does not
        // satisfy a file request, so a separate file entry is created.
        List<FilePermissionBean> filePermissionBeans = getFilePermissionBeans(path, isFolder);

        FilePermissionBean filePermissionBean = null;
        if (filePermissionBeans != null && !filePermissionBeans.isEmpty()) {
            filePermissionBean = filePermissionBeans.get(0);
        }


        if (filePermissionBean != null) {
            // The bean is the same object held in the map, so changing it in place and then saving
            // persists the change.
            updatePermission(filePermissionBean, operation, true);
            save();
        } else {
            FilePermissionBean newBean = new FilePermissionBean();
            newBean.setPath(path);
            newBean.setFolder(isFolder);
            updatePermission(newBean, operation, true);
            // Passing true makes addFilePermissionBean save right after it inserts the entry.
            addFilePermissionBean(newBean, true);
        }
    }


    /**
     * Returns a new list filtered by isFolder, so changing the result does not touch the map.
     */
    public List<FilePermissionBean> getFilePermissionBeans(String filePath, boolean isFolder) {
        filePath = ExtensionUtils.formatFilePath(filePath);

        List<FilePermissionBean> filePermissionBeans = getFilePermissionBeans(filePath);

        var result = new LinkedList<FilePermissionBean>();
        for (var bean : filePermissionBeans) {
            if (bean.isFolder() == isFolder) {
                result.add(bean);
            }
        }

        return result;
    }

    /**
     * Recursive ancestor search that checks folder entries only. Example: for /ws/p/f.txt it tries
     * /ws/p, then /ws, then /, and stops with an empty list once getParentFile returns null. Any
     * failure is logged and yields an empty list, which isAllow treats as a denial.
     */
    public List<FilePermissionBean> searchFilePermissionBeansFromParentOf(String filePath) {
        File curFile = new File(filePath);
        File parent = curFile.getParentFile();
        if (parent == null) {
            return Collections.emptyList();
        }

        try {
            // getCanonicalPath resolves relative segments and can throw IOException, which the
            // catch below handles.
            String parentPath = ExtensionUtils.formatFilePath(parent.getCanonicalPath());
            List<FilePermissionBean> filePermissionBeans = getFilePermissionBeans(parentPath, true);
            if (filePermissionBeans != null && !filePermissionBeans.isEmpty()) {
                return filePermissionBeans;
            }
            return searchFilePermissionBeansFromParentOf(parentPath);
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }

        return Collections.emptyList();
    }

    /**
     * When the path is present, returns the list stored in the map itself, so adding to it changes
     * state without saving. An absent path gives a fresh empty list that is not registered.
     */
    public List<FilePermissionBean> getFilePermissionBeans(String filePath) {
        List<FilePermissionBean> filePermissionBeans = filePermissionBeanMap.get(ExtensionUtils.formatFilePath(filePath));

        if (filePermissionBeans == null) {
            filePermissionBeans = new ArrayList<>();
        }
        return filePermissionBeans;
    }


    /**
     * Flattened snapshot across all paths, in the map's iteration order.
     */
    public List<FilePermissionBean> getFilePermissionBeanList() {
        var allBeans = new LinkedList<FilePermissionBean>();
        for (var beans : filePermissionBeanMap.values()) {
            allBeans.addAll(beans);
        }
        return allBeans;
    }

    /**
     * Replaces every entry and writes once at the end instead of once per bean.
     */
    public void setFilePermissionBeans(List<FilePermissionBean> filePermissionBeanList) {
        this.filePermissionBeanMap.clear();
        for (var bean : filePermissionBeanList) {
            addFilePermissionBean(bean, false);
        }
        save();
    }

    public void addFilePermissionBean(FilePermissionBean filePermissionBean, boolean save) {
        // The key comes from the formatted form of the bean's path; the bean's own path field is
        // left unchanged.
        var filePermissionBeans = this.filePermissionBeanMap.computeIfAbsent(ExtensionUtils.formatFilePath(filePermissionBean.getPath()), k -> new ArrayList<>());
        filePermissionBeans.add(filePermissionBean);
        if (save) {
            save();
        }
    }

    /**
     * A missing file gives only the default entry. A read failure is logged and init is skipped, so
     * the stored file is not rewritten at startup.
     */
    private void load() {
        // With no stored file, init adds the default workspace entry, and alwaysAllowPath writes
        // the file for the first time.
        if (!storageFile.exists()) {
            init();
            return;
        }

        try {
            FilePermissionStorage filePermissionStorage = ExtensionUtils.objMapper.readValue(storageFile, FilePermissionStorage.class);
            if (filePermissionStorage != null) {
                List<FilePermissionBean> beans = filePermissionStorage.getBeans();
                if (beans == null) {
                    beans = new ArrayList<>();
                }
                // setFilePermissionBeans also saves, so a successful load rewrites the file sorted
                // by path.
                setFilePermissionBeans(beans);
            }
        } catch (IOException e) {
            ExceptionHandler.process(e);
            return;
        }
        // Runs after loading so the default is added only when the stored data has no folder entry
        // for the workspace.
        init();
    }

    private void init() {
        /*
         * as default, allow read workspace folder
         */
        try {
            // toPortableString gives a path with forward slashes.
            String workspaceFolderPath = ResourcesPlugin.getWorkspace().getRoot().getLocation().toPortableString();
            List<FilePermissionBean> filePermissionBeans = getFilePermissionBeans(workspaceFolderPath, true);
            // An existing workspace folder entry is kept as it is, even when its read flag is off.
            if (filePermissionBeans == null || filePermissionBeans.isEmpty()) {
                alwaysAllowPath(ChatFilePermission.Operation.read, workspaceFolderPath, true);
            }
        } catch (Throwable e) {
            // Any failure while resolving the workspace is logged, and the default grant is
            // skipped.
            ExceptionHandler.process(e);
        }
    }

    private void save() {
        storageFile.getParentFile().mkdirs();
        try {
            FilePermissionStorage filePermissionStorage = new FilePermissionStorage();
            // Flattens all lists and sorts by path so the written file has a stable order; the
            // sort keeps the relative order of entries that share a path.
            var beans = new LinkedList<>(filePermissionBeanMap.values().stream().flatMap(Collection::stream).toList());
            beans.sort(Comparator.comparing(FilePermissionBean::getPath));

            filePermissionStorage.setBeans(beans);
            ExtensionUtils.objMapper.writeValue(storageFile, filePermissionStorage);
        } catch (IOException e) {
            ExceptionHandler.process(e);
        }
    }

    /**
     * JSON shape of the storage file: a version string plus the flat list of beans.
     */
    public static class FilePermissionStorage {
        /**
         * Written with every save; load does not check it.
         */
        private String version =  "0.1";
        private List<FilePermissionBean> beans;

        public List<FilePermissionBean> getBeans() {
            return beans;
        }

        public void setBeans(List<FilePermissionBean> beans) {
            this.beans = beans;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }
}
