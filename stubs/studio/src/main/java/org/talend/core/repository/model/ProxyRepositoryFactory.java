// Stand-in for the studio host: the studio's factory of the repository the user works on.
package org.talend.core.repository.model;

import java.util.ArrayList;
import java.util.List;

import org.talend.core.context.RepositoryContext;
import org.talend.core.model.repository.ERepositoryObjectType;
import org.talend.core.model.repository.IRepositoryViewObject;
import org.talend.repository.RepositoryWorkUnit;

/**
 * The repository the user works on. The stand-in host works on the local project, which is always online and holds
 * no repository object.
 */
public final class ProxyRepositoryFactory {

    private static final ProxyRepositoryFactory INSTANCE = new ProxyRepositoryFactory();

    private final RepositoryContext repositoryContext = new RepositoryContext(false);

    private ProxyRepositoryFactory() {
    }

    public static ProxyRepositoryFactory getInstance() {
        return INSTANCE;
    }

    public RepositoryContext getRepositoryContext() {
        return repositoryContext;
    }

    /**
     * The objects of the type.
     *
     * @param withDeleted whether the deleted objects are included
     * @param allVersions whether every version of an object is included
     */
    public List<IRepositoryViewObject> getAll(ERepositoryObjectType type, boolean withDeleted, boolean allVersions) {
        return new ArrayList<>();
    }

    /**
     * Runs the work now, in the calling thread.
     */
    public void executeRepositoryWorkUnit(RepositoryWorkUnit workUnit) {
        workUnit.executeRun();
    }
}
