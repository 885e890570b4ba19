// Stand-in for the studio host: the studio's input of the editor that compares two versions of an item.
package org.talend.repository.gitmerge.ui.edit.api;

import org.eclipse.jface.viewers.Viewer;

/**
 * The input of a compare editor of two versions of an item.
 */
public interface IGitCompareEditorInput {

    /**
     * The viewer that shows the compared content.
     */
    Viewer getCurrentContentViewer();
}
