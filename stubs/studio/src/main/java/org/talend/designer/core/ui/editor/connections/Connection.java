// Stand-in for the studio host: the studio's connection between two components in the job designer.
package org.talend.designer.core.ui.editor.connections;

import org.talend.core.model.process.Element;

/**
 * A connection between two components of a job.
 */
public class Connection extends Element {

    private final String uniqueName;

    private final String name;

    /**
     * @param uniqueName the name unique in the job (e.g. "row1")
     * @param name the name shown on the connection
     */
    public Connection(String uniqueName, String name) {
        this.uniqueName = uniqueName;
        this.name = name;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getName() {
        return name;
    }
}
