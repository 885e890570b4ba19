// Stand-in for the studio host: the advisor of the studio's workbench window.
package org.talend.stubs.workbench;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Shows the main menu, the main toolbar (where plug-ins contribute their buttons) and the status line.
 */
public class StudioWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

    public StudioWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        super(configurer);
    }

    @Override
    public void preWindowOpen() {
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        configurer.setInitialSize(new Point(1280, 860));
        configurer.setShowMenuBar(true);
        configurer.setShowCoolBar(true);
        configurer.setShowStatusLine(true);
        configurer.setTitle("Studio"); //$NON-NLS-1$
    }
}
