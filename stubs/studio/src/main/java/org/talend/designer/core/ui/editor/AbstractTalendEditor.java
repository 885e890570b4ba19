// Stand-in for the studio host: the studio's designer page of a job editor.
package org.talend.designer.core.ui.editor;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.ui.part.EditorPart;

/**
 * The page of a job editor that shows the job as a diagram.
 */
public abstract class AbstractTalendEditor extends EditorPart {

    /**
     * The viewer of the diagram; this host draws no diagram, so there is none.
     */
    public EditPartViewer getViewer() {
        return null;
    }
}
