// Stand-in for the studio host: the studio's catalogue of shared icons.
package org.talend.commons.ui.runtime.image;

/**
 * Shared icons, each kept as a resource of this bundle.
 */
public enum EImage {

    UNKNOWN_ICON("/icons/unknown.png"), //$NON-NLS-1$
    BRANCH_FOLDER_ICON("/icons/folder.png"); //$NON-NLS-1$

    private final String path;

    EImage(String path) {
        this.path = path;
    }

    /**
     * The resource path of the icon.
     */
    public String getPath() {
        return path;
    }
}
