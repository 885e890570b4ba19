// Stand-in for the studio host: the test mode of the stand-in workbench, which runs the plug-ins' in-framework tests.
package org.talend.stubs.workbench;

import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.engine.support.descriptor.MethodSource;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.LauncherDiscoveryRequest;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Once the workbench is up, runs the {@code *IT} classes of the test fragments (bundles whose symbolic name ends with
 * {@value #FRAGMENT_SUFFIX}) with the JUnit Platform launcher and the Jupiter engine, in a background thread, inside
 * their host bundle's class loader. It prints one line per test, the stack trace of each failure and a closing line
 * {@code N passed, N failed}, then closes the workbench; the exit code is 0 when at least one test ran and none failed.
 * <p>
 * System properties: {@value #PROPERTY}=true turns it on; {@value #FILTER} is a regular expression the simple name of
 * an IT class must match (all by default); {@value #TIMEOUT} the time allowed for one test (default 180 s).
 */
public class TestRun {

    public static final String PROPERTY = "studio.test"; //$NON-NLS-1$

    public static final String FILTER = "studio.test.filter"; //$NON-NLS-1$

    public static final String TIMEOUT = "studio.test.timeout"; //$NON-NLS-1$

    static final String FRAGMENT_SUFFIX = ".tests"; //$NON-NLS-1$

    private final IWorkbench workbench;

    private volatile int exitCode = 1;

    public TestRun(IWorkbench workbench) {
        this.workbench = workbench;
    }

    public int getExitCode() {
        return exitCode;
    }

    public void start() {
        Thread thread = new Thread(this::runAll, "studio-test-run"); //$NON-NLS-1$
        thread.setDaemon(true);
        thread.start();
    }

    private void runAll() {
        try {
            exitCode = runTests() ? 0 : 1;
        } catch (Throwable e) {
            e.printStackTrace();
            report("the tests could not be run: " + e); //$NON-NLS-1$
        } finally {
            Display display = workbench.getDisplay();
            if (!display.isDisposed()) {
                display.asyncExec(workbench::close);
            }
        }
    }

    private boolean runTests() throws ClassNotFoundException {
        Pattern filter = Pattern.compile(System.getProperty(FILTER, ".*")); //$NON-NLS-1$
        List<Class<?>> classes = new ArrayList<>();
        ClassLoader hostLoader = null;
        for (Bundle fragment : FrameworkUtil.getBundle(TestRun.class).getBundleContext().getBundles()) {
            if (fragment.getHeaders().get("Fragment-Host") == null || !fragment.getSymbolicName().endsWith(FRAGMENT_SUFFIX)) { //$NON-NLS-1$
                continue;
            }
            String hostName = fragment.getSymbolicName().substring(0, fragment.getSymbolicName().length() - FRAGMENT_SUFFIX.length());
            Bundle host = findBundle(hostName);
            if (host == null || fragment.getState() != Bundle.RESOLVED) {
                throw new IllegalStateException("the test fragment " + fragment.getSymbolicName() + " is not attached to " + hostName //$NON-NLS-1$ //$NON-NLS-2$
                        + " (state " + fragment.getState() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            Enumeration<URL> entries = fragment.findEntries("/", "*IT.class", true); //$NON-NLS-1$ //$NON-NLS-2$
            while (entries != null && entries.hasMoreElements()) {
                String path = entries.nextElement().getPath();
                String className = path.substring(1, path.length() - ".class".length()).replace('/', '.'); //$NON-NLS-1$
                if (!className.contains("$") && filter.matcher(className.substring(className.lastIndexOf('.') + 1)).matches()) { //$NON-NLS-1$
                    Class<?> testClass = host.loadClass(className);
                    classes.add(testClass);
                    hostLoader = testClass.getClassLoader();
                }
            }
        }
        report(classes.size() + " test classes"); //$NON-NLS-1$
        if (classes.isEmpty()) {
            System.out.println("0 passed, 0 failed"); //$NON-NLS-1$
            return false;
        }
        Thread.currentThread().setContextClassLoader(hostLoader);

        // The engine is registered explicitly: ServiceLoader lookups do not see the bundles' services.
        Launcher launcher = LauncherFactory.create(LauncherConfig.builder().enableTestEngineAutoRegistration(false)
                .enableLauncherSessionListenerAutoRegistration(false).enableLauncherDiscoveryListenerAutoRegistration(false)
                .enablePostDiscoveryFilterAutoRegistration(false).enableTestExecutionListenerAutoRegistration(false)
                .addTestEngines(new JupiterTestEngine()).build());
        LauncherDiscoveryRequestBuilder request = LauncherDiscoveryRequestBuilder.request()
                .configurationParameter("junit.jupiter.execution.timeout.default", System.getProperty(TIMEOUT, "180") + " s"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        classes.forEach(c -> request.selectors(DiscoverySelectors.selectClass(c)));
        LauncherDiscoveryRequest discoveryRequest = request.build();
        SummaryGeneratingListener summary = new SummaryGeneratingListener();
        launcher.execute(discoveryRequest, summary, new TestExecutionListener() {

            @Override
            public void executionStarted(TestIdentifier test) {
                if (test.isTest()) {
                    report("START " + name(test)); //$NON-NLS-1$
                }
            }

            @Override
            public void executionFinished(TestIdentifier test, TestExecutionResult result) {
                if (test.isTest() || result.getStatus() != TestExecutionResult.Status.SUCCESSFUL) {
                    report(result.getStatus() + " " + name(test)); //$NON-NLS-1$
                }
            }
        });

        TestExecutionSummary result = summary.getSummary();
        result.printFailuresTo(new PrintWriter(System.out, true), 50);
        long failed = result.getTotalFailureCount();
        System.out.println(result.getTestsSucceededCount() + " passed, " + failed + " failed"); //$NON-NLS-1$ //$NON-NLS-2$
        System.out.flush();
        return failed == 0 && result.getTestsSucceededCount() > 0;
    }

    private static String name(TestIdentifier test) {
        return test.getSource().filter(MethodSource.class::isInstance).map(MethodSource.class::cast)
                .map(m -> m.getClassName().substring(m.getClassName().lastIndexOf('.') + 1) + "." + m.getMethodName()) //$NON-NLS-1$
                .orElse(test.getDisplayName());
    }

    private Bundle findBundle(String symbolicName) {
        for (Bundle bundle : FrameworkUtil.getBundle(TestRun.class).getBundleContext().getBundles()) {
            if (symbolicName.equals(bundle.getSymbolicName())) {
                return bundle;
            }
        }
        return null;
    }

    private static void report(String message) {
        System.out.println("[test] " + message); //$NON-NLS-1$
        System.out.flush();
    }
}
