// Stand-in for the studio host: the studio's job.
package org.talend.core.model.process;

/**
 * A job.
 */
public interface IProcess {

    String getId();

    String getName();

    /**
     * The kind of components the job is made of (e.g. "DI").
     */
    String getComponentsType();
}
