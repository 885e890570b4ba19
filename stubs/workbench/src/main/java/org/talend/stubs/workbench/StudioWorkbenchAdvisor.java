// Stand-in for the studio host: the workbench advisor of the studio application.
package org.talend.stubs.workbench;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Opens one window on the studio perspective, runs the component installers before the window opens and, when the
 * system property {@value SmokeRun#PROPERTY} is set, the smoke run after it has opened ({@value TestRun#PROPERTY}: the
 * in-framework tests).
 */
public class StudioWorkbenchAdvisor extends WorkbenchAdvisor {

    private SmokeRun smokeRun;

    private TestRun testRun;

    private E2eRun e2eRun;

    @Override
    public String getInitialWindowPerspectiveId() {
        return StudioPerspective.ID;
    }

    @Override
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        return new StudioWorkbenchWindowAdvisor(configurer);
    }

    @Override
    public void preStartup() {
        ComponentInstallers.runAll();
    }

    @Override
    public void postStartup() {
        if (Boolean.getBoolean(SmokeRun.PROPERTY)) {
            smokeRun = new SmokeRun(getWorkbenchConfigurer().getWorkbench());
            smokeRun.start();
        }
        if (Boolean.getBoolean(TestRun.PROPERTY)) {
            testRun = new TestRun(getWorkbenchConfigurer().getWorkbench());
            testRun.start();
        }
        if (Boolean.getBoolean(E2eRun.PROPERTY)) {
            e2eRun = new E2eRun(getWorkbenchConfigurer().getWorkbench());
            e2eRun.start();
        }
    }

    /**
     * The application's exit code: the smoke run's or the test run's result when one ran, else
     * {@link IApplication#EXIT_OK}.
     */
    public Object getExitCode() {
        if (testRun != null) {
            return Integer.valueOf(testRun.getExitCode());
        }
        if (e2eRun != null) {
            return Integer.valueOf(e2eRun.getExitCode());
        }
        return smokeRun == null ? IApplication.EXIT_OK : Integer.valueOf(smokeRun.getExitCode());
    }
}
