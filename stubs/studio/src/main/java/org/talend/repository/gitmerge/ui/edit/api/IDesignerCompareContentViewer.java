// Stand-in for the studio host: the studio's viewer that compares two versions of a job as diagrams.
package org.talend.repository.gitmerge.ui.edit.api;

/**
 * Shows two versions of a job side by side.
 */
public interface IDesignerCompareContentViewer {

    /**
     * The viewer of the left version.
     */
    IDesignerMergeViewer getLeftMergeViewer();
}
