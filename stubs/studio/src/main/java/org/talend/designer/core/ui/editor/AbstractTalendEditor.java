// Stand-in for the studio host: the studio's designer page of a job editor.
package org.talend.designer.core.ui.editor;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.ui.part.EditorPart;

/**
 * The page of a job editor that shows the job as a diagram.
 */
public abstract class AbstractTalendEditor extends EditorPart {

    private EditPartViewer viewer;

    /**
     * The viewer of the diagram, or null before it is made.
     */
    public EditPartViewer getViewer() {
        return viewer;
    }

    protected void setViewer(EditPartViewer viewer) {
        this.viewer = viewer;
    }
}
