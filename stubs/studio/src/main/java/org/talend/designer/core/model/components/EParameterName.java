// Stand-in for the studio host: the studio's names of the parameters of a job's elements.
package org.talend.designer.core.model.components;

/**
 * Names of the parameters of a job's elements.
 */
public enum EParameterName {

    UNIQUE_NAME;

    /**
     * The name the parameter is kept under.
     */
    public String getName() {
        return name();
    }
}
