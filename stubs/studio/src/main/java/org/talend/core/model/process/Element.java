// Stand-in for the studio host: the studio's element of a job (component, connection, note, subjob...).
package org.talend.core.model.process;

/**
 * An element of a job, with its parameters by name.
 */
public abstract class Element {

    /**
     * The parameter of the name, or null; this host makes no job elements, so they have none.
     */
    public IElementParameter getElementParameter(String name) {
        return null;
    }
}
