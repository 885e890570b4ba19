// Stand-in for the studio host: the studio's manager of the projects the user works in.
package org.talend.repository;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.talend.core.model.general.Project;

/**
 * The projects of the session. The stand-in host works in one local project, without referenced projects; its
 * technical label is the system property {@value #PROJECT_LABEL_PROPERTY}, {@value #DEFAULT_PROJECT_LABEL} by
 * default.
 */
public final class ProjectManager {

    public static final String PROJECT_LABEL_PROPERTY = "studio.project.label"; //$NON-NLS-1$

    public static final String DEFAULT_PROJECT_LABEL = "LOCAL_PROJECT"; //$NON-NLS-1$

    private static final ProjectManager INSTANCE = new ProjectManager();

    private final Project currentProject = new Project(
            System.getProperty(PROJECT_LABEL_PROPERTY, DEFAULT_PROJECT_LABEL), true);

    private ProjectManager() {
    }

    public static ProjectManager getInstance() {
        return INSTANCE;
    }

    public Project getCurrentProject() {
        return currentProject;
    }

    /**
     * The projects the current project references.
     */
    public List<Project> getAllReferencedProjects() {
        return new ArrayList<>();
    }

    /**
     * The project of the label (case ignored), or null when the session has no such project.
     */
    public Project getProjectFromProjectLabel(String label) {
        if (label != null && label.equalsIgnoreCase(currentProject.getTechnicalLabel())) {
            return currentProject;
        }
        return null;
    }

    /**
     * The workspace project of the project's model (named by its technical label), or null when the model is not a
     * project's.
     */
    public IProject getResourceProject(Object emfProject) {
        if (!(emfProject instanceof Project)) {
            return null;
        }
        return ResourcesPlugin.getWorkspace().getRoot().getProject(((Project) emfProject).getTechnicalLabel());
    }
}
