// Stand-in for the studio host: the studio's element of a job (component, connection, note, subjob...).
package org.talend.core.model.process;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An element of a job, with its parameters by name.
 */
public abstract class Element {

    private final Map<String, IElementParameter> parameters = new LinkedHashMap<>();

    /**
     * The parameter of the name, or null.
     */
    public IElementParameter getElementParameter(String name) {
        return parameters.get(name);
    }

    public void addElementParameter(String name, IElementParameter parameter) {
        parameters.put(name, parameter);
    }
}
