// Stand-in for the studio host: the studio's multi-page editor of a job (designer page, code page...).
package org.talend.designer.core.ui;

import org.eclipse.ui.part.MultiPageEditorPart;
import org.talend.core.model.process.IProcess;

/**
 * The editor of a job; its pages show the job in several ways.
 */
public abstract class AbstractMultiPageTalendEditor extends MultiPageEditorPart {

    /**
     * The job the editor edits; this host opens no job, so there is none.
     */
    public IProcess getProcess() {
        return null;
    }
}
