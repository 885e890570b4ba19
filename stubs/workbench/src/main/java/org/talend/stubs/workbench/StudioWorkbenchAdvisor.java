// Stand-in for the studio host: the workbench advisor of the studio application.
package org.talend.stubs.workbench;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Opens one window on the studio perspective, runs the component installers before the window opens and, when the
 * system property {@value SmokeRun#PROPERTY} is set, the smoke run after it has opened ({@value TestRun#PROPERTY}: the
 * in-framework tests; {@value #E2E_PROPERTY}: the end-to-end run of the assistant's test fragment).
 */
public class StudioWorkbenchAdvisor extends WorkbenchAdvisor {

    private SmokeRun smokeRun;

    private TestRun testRun;

    static final String E2E_PROPERTY = "studio.e2e"; //$NON-NLS-1$

    private static final String E2E_RUN = "org.talend.studio.ai.assistant.e2e.E2eRun"; //$NON-NLS-1$

    private Object e2eRun;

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
        if (Boolean.getBoolean(E2E_PROPERTY)) {
            try {
                // the run is test code: it lives in the assistant's test fragment, loaded through its host
                Class<?> run = Platform.getBundle("org.talend.studio.ai.assistant").loadClass(E2E_RUN); //$NON-NLS-1$
                e2eRun = run.getConstructor(IWorkbench.class).newInstance(getWorkbenchConfigurer().getWorkbench());
                run.getMethod("start").invoke(e2eRun); //$NON-NLS-1$
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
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
            try {
                return e2eRun.getClass().getMethod("getExitCode").invoke(e2eRun); //$NON-NLS-1$
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return smokeRun == null ? IApplication.EXIT_OK : Integer.valueOf(smokeRun.getExitCode());
    }
}
