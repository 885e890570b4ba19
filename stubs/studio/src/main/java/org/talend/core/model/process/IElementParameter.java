// Stand-in for the studio host: the studio's parameter of an element of a job.
package org.talend.core.model.process;

/**
 * A parameter of an element of a job.
 */
public interface IElementParameter {

    Object getValue();
}
