// Stand-in for the studio host: the studio's component of a job.
package org.talend.core.model.process;

/**
 * A component of a job.
 */
public interface INode {

    /**
     * The name of the component, unique in its job (e.g. "tLogRow_1").
     */
    String getUniqueName();
}
