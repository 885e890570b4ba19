// Stand-in for the studio host: the studio's project the user works in.
package org.talend.core.model.general;

/**
 * A project of the repository.
 */
public class Project {

    private final String technicalLabel;

    private final boolean local;

    public Project(String technicalLabel, boolean local) {
        this.technicalLabel = technicalLabel;
        this.local = local;
    }

    /**
     * The label that names the project's folder in the workspace.
     */
    public String getTechnicalLabel() {
        return technicalLabel;
    }

    /**
     * Whether the project is kept locally (not in a remote repository).
     */
    public boolean isLocal() {
        return local;
    }

    /**
     * The model of the project. The stand-in keeps no separate model: the project is its own model.
     */
    public Project getEmfProject() {
        return this;
    }

    @Override
    public String toString() {
        return technicalLabel;
    }
}
