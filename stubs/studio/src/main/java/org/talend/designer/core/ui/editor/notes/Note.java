// Stand-in for the studio host: the studio's note put on a job in the job designer.
package org.talend.designer.core.ui.editor.notes;

import org.talend.core.model.process.Element;

/**
 * A note of a job.
 */
public class Note extends Element {

    private final String text;

    public Note(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
