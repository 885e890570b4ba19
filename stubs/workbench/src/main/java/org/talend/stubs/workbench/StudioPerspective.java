// Stand-in for the studio host: the perspective of the studio window.
package org.talend.stubs.workbench;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The editor area with a folder on its right where the views that plug-ins open are placed.
 */
public class StudioPerspective implements IPerspectiveFactory {

    public static final String ID = "org.talend.stubs.workbench.perspective"; //$NON-NLS-1$

    @Override
    public void createInitialLayout(IPageLayout layout) {
        IFolderLayout right = layout.createFolder("right", IPageLayout.RIGHT, 0.55f, layout.getEditorArea()); //$NON-NLS-1$
        right.addPlaceholder("*"); //$NON-NLS-1$
    }
}
