// Stand-in for the studio host: the studio's viewer of one version of a job in a compare editor.
package org.talend.repository.gitmerge.ui.edit.api;

import org.eclipse.jface.viewers.ISelection;

/**
 * Shows one version of a job in a compare editor.
 */
public interface IDesignerMergeViewer {

    /**
     * The selected edit parts.
     */
    ISelection getSelection();
}
