// Stand-in for the studio host: the studio's unit of work on the repository.
package org.talend.repository;

import org.talend.commons.exception.LoginException;
import org.talend.commons.exception.PersistenceException;

/**
 * A piece of work on the repository, run by the repository factory. An error of the repository met by the work is
 * kept and thrown again by {@link #throwPersistenceExceptionIfAny()}. The stand-in repository has no resources to
 * unload, no remote copy to update and no locks: the "avoid" flags are only kept.
 */
public abstract class RepositoryWorkUnit {

    private final String name;

    private boolean avoidUnloadResources;

    private boolean avoidUpdate;

    private boolean avoidUpdateLocks;

    private PersistenceException persistenceException;

    public RepositoryWorkUnit(String name) {
        this.name = name;
    }

    /**
     * The work.
     */
    protected abstract void run() throws LoginException, PersistenceException;

    /**
     * Runs the work, keeping the repository error it throws (a login error is kept as a persistence error).
     */
    public void executeRun() {
        try {
            run();
        } catch (PersistenceException e) {
            persistenceException = e;
        } catch (LoginException e) {
            persistenceException = new PersistenceException(e);
        }
    }

    /**
     * Throws the repository error the work met, if any.
     */
    public void throwPersistenceExceptionIfAny() throws PersistenceException {
        if (persistenceException != null) {
            throw persistenceException;
        }
    }


    /**
     * Keeps the loaded resources after the work.
     */
    public void setAvoidUnloadResources(boolean avoidUnloadResources) {
        this.avoidUnloadResources = avoidUnloadResources;
    }


    /**
     * Does not update the repository from its remote copy before the work.
     */
    public void setAvoidUpdate(boolean avoidUpdate) {
        this.avoidUpdate = avoidUpdate;
    }


    /**
     * Does not update the locks of the repository's objects before the work.
     */
    public void setAvoidUpdateLocks(boolean avoidUpdateLocks) {
        this.avoidUpdateLocks = avoidUpdateLocks;
    }

}
