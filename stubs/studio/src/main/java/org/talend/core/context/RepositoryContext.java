// Stand-in for the studio host: the studio's context of the repository session.
package org.talend.core.context;

/**
 * The state of the session with the repository.
 */
public class RepositoryContext {

    private final boolean offline;

    public RepositoryContext(boolean offline) {
        this.offline = offline;
    }

    /**
     * Whether the user works offline from a remote repository.
     */
    public boolean isOffline() {
        return offline;
    }
}
