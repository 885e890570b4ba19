// Stand-in for the studio host: the studio's job as the job designer edits it.
package org.talend.designer.core.ui.editor.process;

import java.util.ArrayList;
import java.util.List;

import org.talend.core.model.process.IProcess;
import org.talend.designer.core.ui.editor.notes.Note;

/**
 * A job of the designer, with its notes.
 */
public class Process implements IProcess {

    private final String id;

    private final String name;

    private final String componentsType;

    private final List<Note> notes = new ArrayList<>();

    public Process(String id, String name, String componentsType) {
        this.id = id;
        this.name = name;
        this.componentsType = componentsType;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getComponentsType() {
        return componentsType;
    }

    /**
     * The notes of the job, in creation order (live list).
     */
    public List<Note> getNotes() {
        return notes;
    }
}
