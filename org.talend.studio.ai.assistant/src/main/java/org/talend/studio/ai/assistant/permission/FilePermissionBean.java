package org.talend.studio.ai.assistant.permission;

/**
 * One persisted "always allow" rule: a file or folder path and the operations allowed on it.
 * Stored as JSON by FilePermissionController and edited as a row of the file permission table.
 */
public class FilePermissionBean {

    private String path;

    private boolean folder;

    private boolean allowRead;

    private boolean allowWrite;

    private boolean allowCreate;

    private boolean allowDelete;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public boolean isAllowRead() {
        return allowRead;
    }

    public void setAllowRead(boolean allowRead) {
        this.allowRead = allowRead;
    }

    public boolean isAllowWrite() {
        return allowWrite;
    }

    public void setAllowWrite(boolean allowWrite) {
        this.allowWrite = allowWrite;
    }

    public boolean isAllowCreate() {
        return allowCreate;
    }

    public void setAllowCreate(boolean allowCreate) {
        this.allowCreate = allowCreate;
    }

    public boolean isAllowDelete() {
        return allowDelete;
    }

    public void setAllowDelete(boolean allowDelete) {
        this.allowDelete = allowDelete;
    }
}
