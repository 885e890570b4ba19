// Stand-in for the studio host: the studio's view of an object of the repository.
package org.talend.core.model.repository;

/**
 * An object of the repository as the views show it.
 */
public interface IRepositoryViewObject {

    String getId();

    String getLabel();

    /**
     * The label of the project the object belongs to.
     */
    String getProjectLabel();

    ERepositoryObjectType getRepositoryObjectType();
}
