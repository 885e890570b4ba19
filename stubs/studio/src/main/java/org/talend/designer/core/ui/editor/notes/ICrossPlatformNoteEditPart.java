// Stand-in for the studio host: the studio's edit part of a note, whatever the platform's graphics.
package org.talend.designer.core.ui.editor.notes;

/**
 * The edit part of a note.
 */
public interface ICrossPlatformNoteEditPart {

    /**
     * The model of the edit part (the {@link Note}).
     */
    Object getCrossPlatformModel();
}
