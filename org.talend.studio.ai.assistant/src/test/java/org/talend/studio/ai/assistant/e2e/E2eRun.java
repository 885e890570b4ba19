// End-to-end run of the chat view: started by the stand-in workbench (start.sh --e2e), it drives every job as a user does.
package org.talend.studio.ai.assistant.e2e;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.talend.commons.ui.runtime.ai.ChatbotAssistantQuestion;
import org.talend.commons.ui.runtime.service.IAiAssistantService;
import org.talend.commons.ui.runtime.service.IAiAssistantService.FocusedItem;
import org.talend.commons.ui.runtime.service.IAiAssistantService.IContextActionProvider;
import org.talend.commons.ui.runtime.service.IAiAssistantService.IContextItemProvider;
import org.talend.commons.ui.runtime.service.IAiAssistantService.IContextObject;
import org.talend.commons.ui.runtime.service.IAiAssistantService.IContextProvider;
import org.talend.commons.ui.runtime.service.IAiAssistantService.IContextRefresher;
import org.talend.commons.ui.runtime.service.IAiAssistantService.IContextVariable;
import org.talend.commons.ui.runtime.service.IAiAssistantService.IFocusedItem;
import org.talend.stubs.workbench.SmokeRun;

/**
 * Does, as a user does, every job of the assistant's chat view in the running program, and checks what each one leaves
 * behind (the page, the dialogs, the preference store, the files under the workspace and configuration areas, the URLs
 * handed to the desktop's browser). The stand-in gateway answers {@code call <tool> <json>} with a call of that tool and
 * otherwise repeats the question, which drives the clarification, file-permission and context jobs. Jobs that the studio
 * itself drives are done through the service, as the studio does: the focused items ({@code updateContext}), a message
 * ({@code showMessage}) and the chat embedded in another plug-in's composite ({@code createQlikAnswerWidget}, here in a
 * shell of this run, with a context provider that offers items and variables to search).
 * <p>
 * The OS file and folder dialogs of the view's context actions are answered through GTK: the file is selected in the
 * chooser and its default button activated, as a user picking it does. Links are opened by the desktop: the run
 * registers a browser for http(s) under {@code XDG_DATA_HOME}/{@code XDG_CONFIG_HOME} when start.sh put them in its
 * folder, and reads the URLs it was given.
 * <p>
 * Each job's steps are printed as {@code [e2e] ok|FAIL <job>: <step>}; a failed step skips the rest of its job. The
 * exit code is 0 when every job passed. System properties: {@value #PROPERTY}=true turns it on, {@value #DIR} is the
 * fresh folder for its files, {@value #TIMEOUT} the time allowed in seconds.
 */
public class E2eRun implements Runnable {

    public static final String PROPERTY = "studio.e2e"; //$NON-NLS-1$

    /**
     * When unset, setUp creates a new temporary directory. When set, the path is used as given,
     * and start.sh may place the XDG folders under it.
     */
    public static final String DIR = "studio.e2e.dir"; //$NON-NLS-1$

    /**
     * The whole run's budget in seconds, read once in the constructor, with a default of 600. Once
     * it passes, any step still waiting fails at its next tick.
     */
    public static final String TIMEOUT = "studio.e2e.timeout"; //$NON-NLS-1$

    /** A regular expression: only the jobs whose name matches run (and "start"). */
    public static final String ONLY = "studio.e2e.only"; //$NON-NLS-1$

    /**
     * Node of the instance-scope preferences. The token usage job writes to it directly, and the
     * preferences job reads answer_lang back from it and from its .prefs file.
     */
    private static final String PLUGIN_ID = "org.talend.studio.ai.assistant"; //$NON-NLS-1$

    /**
     * Agent of the studio question and the embedded widget. It is also the last folder of
     * historyRoot, so the history checks read that agent's stored chats.
     */
    private static final String AGENT_ID = "supervisor_globalSupervisor"; //$NON-NLS-1$

    /**
     * Interval between ticks on the UI thread. Each waiting check is re-evaluated at this rate
     * until it passes or its deadline expires.
     */
    private static final int POLL_MILLIS = 200;

    /** A plan that runs the extension's agent, whose request makes the gateway call its tool. */
    private static final String CHANGE_MODEL = "call makePlan {\"plan\":{\"agentTasks\":[{\"agentName\":\"" + E2eModelExtension.AGENT_ID //$NON-NLS-1$
            + "\",\"responseAsRequest\":false,\"arguments\":[{\"paramName\":\"request\",\"paramValue\":\"call changeModel\"}]}]," //$NON-NLS-1$
            + "\"returnControl\":false}}"; //$NON-NLS-1$

    /**
     * Each step gets this many seconds from its first tick. The overall deadline applies as well,
     * so whichever comes first ends the wait.
     */
    private static final int STEP_SECONDS = 40;

    /** Helpers for the scripts run in the page. */
    private static final String LIB = String.join("\n", //$NON-NLS-1$
            "var q = function (s) { return document.querySelector(s); };", //$NON-NLS-1$
            "var qa = function (s) { return Array.prototype.slice.call(document.querySelectorAll(s)); };", //$NON-NLS-1$
            "var txt = function (s) { var e = typeof s === 'string' ? q(s) : s; return e ? e.innerText : ''; };", //$NON-NLS-1$
            "var vis = function (s) { var e = typeof s === 'string' ? q(s) : s; return !!e && !e.hidden && e.offsetParent !== null; };", //$NON-NLS-1$
            // the click comes once the script has returned: a dialog it opens then runs its loop outside the step
            "var click = function (s) { var e = typeof s === 'string' ? q(s) : s; if (!e) { return false; }", //$NON-NLS-1$
            "  setTimeout(function () { e.click(); }, 150); return true; };", //$NON-NLS-1$
            "var last = function () { var t = qa('#conversation .turn'); return t.length ? t[t.length - 1] : null; };", //$NON-NLS-1$
            "var done = function () { var l = last(); return !!l && !!l.querySelector('.feedback') && q('#btn-stop').hidden; };", //$NON-NLS-1$
            "var answer = function () { var l = last(); return l ? qa('#conversation .turn:last-child [data-resp-id]').map(txt).join('\\n') : ''; };", //$NON-NLS-1$
            "var setval = function (s, v) { var e = q(s); e.value = v; e.dispatchEvent(new Event('input', {bubbles: true})); return true; };", //$NON-NLS-1$
            ""); //$NON-NLS-1$

    /**
     * A step's wait condition, re-tested at every tick. Returning true passes the step; throwing
     * fails it at once with the exception as the reason.
     */
    private interface Check {

        boolean test() throws Exception;
    }

    /**
     * A step's action, run once on the step's first tick. It throws Throwable so that reflective
     * calls on the embedded widget need no wrapping.
     */
    private interface Action {

        void run() throws Throwable;
    }

    /**
     * One unit of the scenario. A null action makes it a pure wait. act() pairs an action with a
     * condition that is already true, so the step passes on the tick after the action.
     */
    private static final class Step {

        /**
         * The job this step belongs to. Once the job fails or is skipped, tick passes over each of
         * its remaining steps without running them.
         */
        final String job;

        final String name;

        final Action action;

        final Check until;

        Step(String job, String name, Action action, Check until) {
            this.job = job;
            this.name = name;
            this.action = action;
            this.until = until;
        }
    }

    private final IWorkbench workbench;

    private final Display display;

    /**
     * An absolute time in milliseconds. With the default 600 s it lies 600000 ms after
     * construction.
     */
    private final long deadline;

    /**
     * Filled completely by scenario() before the first tick, then walked in order through index.
     */
    private final List<Step> steps = new ArrayList<>();

    /**
     * Insertion-ordered, so the final report lists the passed jobs in scenario order.
     */
    private final Set<String> jobs = new LinkedHashSet<>();

    private final Set<String> failedJobs = new LinkedHashSet<>();

    /**
     * Jobs whose name does not match ONLY. Their steps are passed over, and they count as neither
     * passed nor failed.
     */
    private final Set<String> skippedJobs = new LinkedHashSet<>();

    /**
     * Volatile because the watchdog thread reads it while the UI thread updates it on every tick.
     */
    private volatile long lastTick = System.currentTimeMillis();

    /**
     * The job that step() tags new steps with while the scenario is being built; it is not used
     * once the run starts.
     */
    private String job;

    private int index;

    /**
     * False until the current step's first tick has set its deadline and run its action; next()
     * resets it for the following step.
     */
    private boolean acted;

    /**
     * Set while tick runs. A dialog's nested event loop can fire this Runnable again from inside a
     * step; while the flag is set, run only reschedules itself.
     */
    private boolean busy;

    private long stepDeadline;

    /**
     * Text telling what the current check is waiting for, set by checks and helpers. It is cleared
     * when a step starts and printed with a timeout or an exception.
     */
    private String waitingFor = ""; //$NON-NLS-1$

    /**
     * Starts at 1, so a run that never reaches finish() reports failure.
     */
    private int exitCode = 1;

    private Path dir;

    private Path files;

    /**
     * File to which the desktop browser script appends each URL it gets. It is null when the XDG
     * folders are not under dir, and then launchedUrls throws.
     */
    private Path launched;

    /**
     * The chat view's browser, assigned by the first step's check once the view is open. Steps
     * that use it later read the field at that time.
     */
    private Browser view;

    private Browser host;

    /**
     * The shell of the embedded widget. closeDialogs leaves it open, and finish disposes it.
     */
    private Shell hostShell;

    /**
     * The composite returned by createQlikAnswerWidget. Its showMessage and setInputBoxEnabled
     * methods are looked up by reflection on its runtime class.
     */
    private Composite hostWidget;

    /**
     * Number of turns on a page before a question is sent. answered() needs the page to show more
     * turns than this, so an earlier finished turn does not count as the answer.
     */
    private int turnsBefore;

    /**
     * Number of answers in the clarification turn before the form is submitted; the follow-up
     * check needs more than this.
     */
    private int mark;

    /**
     * Copy-on-write because the telemetry logger may publish on any thread while the feedback
     * check reads the list on the UI thread.
     */
    private final List<LogRecord> telemetry = new CopyOnWriteArrayList<>();

    /**
     * Held in a field because the log manager keeps only weak references to loggers; a logger that
     * is collected would lose its level and handler.
     */
    private Logger telemetryLog;

    /**
     * Events from the host's context providers ("open items", "close items", "aborted", "not
     * aborted", "dispose"). Searches may add to it off the UI thread.
     */
    private final List<String> providerCalls = new CopyOnWriteArrayList<>();

    public E2eRun(IWorkbench workbench) {
        this.workbench = workbench;
        this.display = workbench.getDisplay();
        // Long.getLong falls back to 600 when the property is missing or not a number; seconds are
        // multiplied by 1000 to get milliseconds.
        this.deadline = System.currentTimeMillis() + Long.getLong(TIMEOUT, 600L) * 1000L;
    }

    public int getExitCode() {
        return exitCode;
    }

    public void start() {
        // setUp and scenario only prepare files and build the step list; no step runs here.
        try {
            setUp();
            scenario();
        } catch (Throwable e) {
            e.printStackTrace();
            report("FAILED to set up: " + e); //$NON-NLS-1$
            exitCode = 1;
            // The close is queued with asyncExec, so it runs from the event loop after start
            // returns.
            display.asyncExec(workbench::close);
            return;
        }
        report("started: " + steps.size() + " steps in " + jobs.size() + " jobs; files in " + dir); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // The current thread is the one the watchdog dumps. start therefore has to run on the UI
        // thread, which display.timerExec below also requires.
        startWatchdog(Thread.currentThread());
        // This object is the Runnable. Each timer expiry calls run(), and tick schedules the next
        // one, so the run advances through one chain of timers.
        display.timerExec(POLL_MILLIS, this);
    }

    /**
     * Prints where the UI thread is when the steps have not moved for a while (a dialog or call that never returns).
     */
    private void startWatchdog(Thread ui) {
        // Wakes every 5 s while the display lives. A sleep that is interrupted ends the thread.
        Thread watchdog = new Thread(() -> {
            long reported = 0;
            while (!display.isDisposed()) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    return;
                }
                // Reports once per stall. reported keeps the lastTick already reported; for
                // example, if ticks stop at time T, one report comes 20 to 25 s later and none
                // follows until a tick moves lastTick.
                if (System.currentTimeMillis() - lastTick > 20_000 && reported != lastTick) {
                    reported = lastTick;
                    StringBuilder trace = new StringBuilder("no step for 20 s; the UI thread is at:"); //$NON-NLS-1$
                    for (StackTraceElement frame : ui.getStackTrace()) {
                        trace.append("\n    at ").append(frame); //$NON-NLS-1$
                    }
                    report(trace.toString());
                }
            }
        }, "e2e-watchdog"); //$NON-NLS-1$
        // A daemon thread, so it does not keep the JVM alive after the workbench closes.
        watchdog.setDaemon(true);
        watchdog.start();
    }

    // ---------------------------------------------------------------------------------------------------------------
    // set-up: the files the jobs read, the desktop's browser, the telemetry log

    private void setUp() throws IOException {
        String dirProperty = System.getProperty(DIR);
        // Without DIR the files go to a new temporary directory, and the XDG test below then
        // cannot pass unless the XDG folders happen to lie under it.
        dir = dirProperty == null ? Files.createTempDirectory("studio-e2e") : Paths.get(dirProperty); //$NON-NLS-1$
        files = dir.resolve("files"); //$NON-NLS-1$
        // Creates the folder tree that the read, rule and context jobs use. The marker texts
        // written below are the same strings the answer checks later look for.
        Files.createDirectories(files.resolve("context/docs")); //$NON-NLS-1$
        Files.createDirectories(files.resolve("rules")); //$NON-NLS-1$
        write(files.resolve("context/notes.txt"), "e2e attached file content 314\n"); //$NON-NLS-1$ //$NON-NLS-2$
        write(files.resolve("context/docs/readme.txt"), "e2e folder file\n"); //$NON-NLS-1$ //$NON-NLS-2$
        write(files.resolve("once.txt"), "e2e allowed once content 271\n"); //$NON-NLS-1$ //$NON-NLS-2$
        write(files.resolve("denied.txt"), "e2e denied content\n"); //$NON-NLS-1$ //$NON-NLS-2$
        write(files.resolve("rules/ruled.txt"), "e2e rule content 161\n"); //$NON-NLS-1$ //$NON-NLS-2$

        // the desktop's browser for http(s): a script that writes down the URLs it gets, registered only in the run's
        // own XDG folders (start.sh --e2e puts them under its folder)
        launched = dir.resolve("launched.txt"); //$NON-NLS-1$
        String dataHome = System.getenv("XDG_DATA_HOME"); //$NON-NLS-1$
        String configHome = System.getenv("XDG_CONFIG_HOME"); //$NON-NLS-1$
        // Both XDG folders have to be under dir, so the handler registration below stays inside
        // the run's own folder.
        if (dataHome != null && configHome != null && Paths.get(dataHome).startsWith(dir) && Paths.get(configHome).startsWith(dir)) {
            Path browser = dir.resolve("browser.sh"); //$NON-NLS-1$
            // A shell script that appends its first argument, the URL, as one line of
            // launched.txt; launchedUrls reads those lines back.
            write(browser, "#!/bin/sh\necho \"$1\" >> '" + launched + "'\n"); //$NON-NLS-1$ //$NON-NLS-2$
            // The desktop launcher can only run the script once it is executable.
            browser.toFile().setExecutable(true);
            // A desktop entry that claims the http and https schemes; %u hands the clicked URL to
            // the script.
            write(Paths.get(dataHome, "applications", "e2e-browser.desktop"), String.join("\n", "[Desktop Entry]", "Type=Application", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                    "Name=E2E browser", "Exec=" + browser + " %u", "NoDisplay=true", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    "MimeType=x-scheme-handler/http;x-scheme-handler/https;", "")); //$NON-NLS-1$ //$NON-NLS-2$
            // mimeapps.list makes that entry the default handler for both schemes.
            write(Paths.get(configHome, "mimeapps.list"), String.join("\n", "[Default Applications]", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    "x-scheme-handler/http=e2e-browser.desktop", "x-scheme-handler/https=e2e-browser.desktop", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } else {
            // A null value makes launchedUrls throw, so the links job fails with this reason
            // instead of waiting out its timeout.
            launched = null;
            report("XDG_DATA_HOME/XDG_CONFIG_HOME are not under " + dir + ": the links job cannot see what is opened"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // the telemetry stand-in writes its events to this log at the fine level
        // kept in a field: the log manager holds loggers weakly
        telemetryLog = Logger.getLogger("org.talend.core.pendo.PendoDataTrackFactory"); //$NON-NLS-1$
        // The events are logged at the fine level, and a coarser logger level would drop them
        // before they reach the handler.
        telemetryLog.setLevel(Level.FINE);
        telemetryLog.addHandler(new Handler() {

            @Override
            public void publish(LogRecord record) {
                telemetry.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    private static void write(Path file, String content) throws IOException {
        // Parent folders are created first; Files.write with no options replaces any existing
        // content.
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------------------------------------------------------
    // the scenario

    private void scenario() {
        // Absolute paths under the files folder. The gateway's tool arguments and the file chooser
        // get these exact strings.
        String once = path("once.txt"); //$NON-NLS-1$
        String ruled = path("rules/ruled.txt"); //$NON-NLS-1$
        String notes = path("context/notes.txt"); //$NON-NLS-1$

        // The "start" job runs even when ONLY excludes it, because every later job needs view,
        // which its first step assigns.
        job("start"); //$NON-NLS-1$
        // pressToolbarButton only queues the press. The check then looks for the view's browser on
        // each poll until the page has an enabled input and a model label.
        step("the toolbar button opens the chat view and its page", this::pressToolbarButton, () -> { //$NON-NLS-1$
            view = findViewBrowser();
            waitingFor = "the view's page with an enabled question box"; //$NON-NLS-1$
            return view != null && yes(view, "q('#input') && !q('#input').disabled && txt('#model-label')"); //$NON-NLS-1$
        });
        check("the page shows the model, the title, the suggestions and the input notice", () -> { //$NON-NLS-1$
            waitingFor = "model label " + modelLabel() + ", got: " + str(view, "txt('#model-label')"); //$NON-NLS-1$ //$NON-NLS-2$
            // modelLabel() derives the text from qlik.llmgateway.model, so the label on the page
            // has to match the configured model.
            return modelLabel().equals(str(view, "txt('#model-label')")) && yes(view, "txt('#title')") //$NON-NLS-1$ //$NON-NLS-2$
                    && yes(view, "qa('[data-suggestion-index]').length > 0 && vis('#brand')") //$NON-NLS-1$
                    && yes(view, "vis('#input-notice') && txt('#input-notice-text')"); //$NON-NLS-1$
        });
        // The gateway repeats a question it cannot turn into a tool call, so the expected text is
        // the question itself.
        ask("a question is answered", () -> view, "E2E first question", "E2E first question"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        job("stop"); //$NON-NLS-1$
        // A "call read" message makes the gateway call the read tool, which stops at a permission
        // request for once.txt.
        act("a question that waits for a file permission", () -> send(view, "call read " + readArgs(once, "e2e stop"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // threadsIn confirms that a thread is parked in onRequestFilePermission, which shows the
        // tool is really waiting and not just drawn as waiting.
        check("the page shows the request and the stop button, the tool waits", () -> yes(view, //$NON-NLS-1$
                "last() && last().querySelector('[data-role=file-permission] [data-decision]') && vis('#btn-stop')") //$NON-NLS-1$
                && !threadsIn("onRequestFilePermission").isEmpty()); //$NON-NLS-1$
        act("stop is pressed", () -> click(view, "#btn-stop")); //$NON-NLS-1$ //$NON-NLS-2$
        check("the answer ends as aborted and the page takes questions again", () -> { //$NON-NLS-1$
            waitingFor = "an aborted answer; the turn shows: " + str(view, "txt(last())"); //$NON-NLS-1$ //$NON-NLS-2$
            // The turn must be finished, carry the "User aborted" text, and show the send button
            // again.
            return yes(view, "done() && /User aborted/.test(txt(last())) && !q('#btn-send').hidden"); //$NON-NLS-1$
        });
        check("the tool no longer waits for the permission", () -> { //$NON-NLS-1$
            waitingFor = "no thread parked in onRequestFilePermission: " + threadsIn("onRequestFilePermission"); //$NON-NLS-1$ //$NON-NLS-2$
            return threadsIn("onRequestFilePermission").isEmpty(); //$NON-NLS-1$
        });

        job("new chat"); //$NON-NLS-1$
        act("new chat is pressed", () -> click(view, "#btn-new-chat")); //$NON-NLS-1$ //$NON-NLS-2$
        check("the conversation is cleared and the previous one is in the history", () -> { //$NON-NLS-1$
            waitingFor = "an empty conversation and history files"; //$NON-NLS-1$
            // historyCount counts the chat files on disk, so at least one means the earlier
            // conversation was stored.
            return yes(view, "qa('#conversation .turn').length === 0 && vis('#start-view')") && historyCount() >= 1; //$NON-NLS-1$
        });
        act("a question that waits for a file permission", () -> send(view, "call read " + readArgs(once, "e2e new chat"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        check("the page shows the request, the tool waits", () -> yes(view, //$NON-NLS-1$
                "last() && last().querySelector('[data-role=file-permission] [data-decision]')") && !threadsIn("onRequestFilePermission").isEmpty()); //$NON-NLS-1$ //$NON-NLS-2$
        // Pressing new chat during an answer opens a confirm dialog. The next step has no action,
        // and its check presses Yes once the dialog exists.
        act("new chat is pressed while the assistant works", () -> click(view, "#btn-new-chat")); //$NON-NLS-1$ //$NON-NLS-2$
        step("the confirm dialog is answered yes", null, () -> pressInShell("Start a new conversation", "Yes")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        check("the conversation is cleared", () -> { //$NON-NLS-1$
            waitingFor = "an empty conversation; the page shows: " + str(view, "txt('#conversation')"); //$NON-NLS-1$ //$NON-NLS-2$
            return yes(view, "qa('#conversation .turn').length === 0 && !q('#btn-send').hidden"); //$NON-NLS-1$
        });
        check("the tool waiting for the permission is released", () -> { //$NON-NLS-1$
            waitingFor = "no thread parked in onRequestFilePermission: " + threadsIn("onRequestFilePermission"); //$NON-NLS-1$ //$NON-NLS-2$
            return threadsIn("onRequestFilePermission").isEmpty(); //$NON-NLS-1$
        });
        ask("the new conversation answers", () -> view, "E2E after new chat", "E2E after new chat"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        job("file permission"); //$NON-NLS-1$
        act("a file read asks for permission", () -> send(view, "call read " + readArgs(once, "e2e allow once"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        check("the request shows its choices", () -> yes(view, //$NON-NLS-1$
                "last() && last().querySelectorAll('[data-role=file-permission] [data-decision]').length === 4")); //$NON-NLS-1$
        act("allow once is chosen", () -> click(view, "#conversation .turn:last-child [data-decision=allow_once]")); //$NON-NLS-1$ //$NON-NLS-2$
        check("the tool goes on and the file is read", () -> answered(view, "e2e allowed once content 271")); //$NON-NLS-1$ //$NON-NLS-2$
        act("a file write asks for permission", () -> send(view, "call write " + writeArgs(path("denied.txt")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        check("the request shows its choices", () -> yes(view, "last() && last().querySelector('[data-role=file-permission] [data-decision=deny]')")); //$NON-NLS-1$ //$NON-NLS-2$
        act("deny is chosen", () -> click(view, "#conversation .turn:last-child [data-decision=deny]")); //$NON-NLS-1$ //$NON-NLS-2$
        // The file is compared with the text setUp wrote, which shows the refused write left it
        // unchanged.
        check("the tool is refused and the file is unchanged", () -> answered(view, "refused your write request") //$NON-NLS-1$ //$NON-NLS-2$
                && read(files.resolve("denied.txt")).equals("e2e denied content\n")); //$NON-NLS-1$ //$NON-NLS-2$
        act("the manage link is clicked", () -> click(view, "#conversation .turn:last-child [data-action=manage-permissions]")); //$NON-NLS-1$ //$NON-NLS-2$
        check("the preferences open on the file permission page", () -> permissionTable() != null); //$NON-NLS-1$
        // addPermissionRule edits synchronously through the cell editors; the check that follows
        // reads the table row back.
        act("a rule is added: the rules folder, read allowed", () -> addPermissionRule(path("rules"))); //$NON-NLS-1$ //$NON-NLS-2$
        check("the table shows the rule", () -> tableHasRow(path("rules"), "Folder", "Allow")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        act("a second rule is added and removed", this::addAndRemoveRule); //$NON-NLS-1$
        // "hello" is the path of the row that Add creates, as addAndRemoveRule also expects.
        check("the removed rule is gone", () -> !tableHasRow("hello", null, null)); //$NON-NLS-1$ //$NON-NLS-2$
        // The press is queued so that the dialog closes outside this step; the check waits until
        // no Preferences shell is left.
        step("the preferences are closed with Apply and Close", () -> pressLater(findButton(preferenceShell(), "Apply and Close")), //$NON-NLS-1$ //$NON-NLS-2$
                () -> preferenceShell() == null);
        check("the rules are stored", () -> { //$NON-NLS-1$
            String list = read(configurationFile("ai_assistant/filePermission/list.json")); //$NON-NLS-1$
            waitingFor = "the rule in list.json: " + list; //$NON-NLS-1$
            // list.json must hold the rules folder with folder true and allowRead true, right
            // after its path, and must no longer hold the removed row.
            return list.contains("\"path\":\"" + path("rules") + "\"") && list.matches("(?s).*\"path\":\"" + path("rules") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    + "\",\"folder\":true,\"allowRead\":true.*") && !list.contains("hello"); //$NON-NLS-1$ //$NON-NLS-2$
        });
        act("a file under the rule is read", () -> send(view, "call read " + readArgs(ruled, "e2e rule"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // The request is answered by the rule: the permission block has no decision buttons, and
        // its decision text names allow_path.
        check("the next request uses the rule: no question, the file is read", () -> answered(view, "e2e rule content 161") //$NON-NLS-1$ //$NON-NLS-2$
                && yes(view, "last().querySelector('[data-role=file-permission]') && !last().querySelector('[data-decision]')" //$NON-NLS-1$
                        + " && /allow_path/.test(txt(last().querySelector('[data-role=decision]')))")); //$NON-NLS-1$

        job("clarification"); //$NON-NLS-1$
        // One required single-choice question (CSV or JSON) and one optional free-text question.
        act("the assistant asks questions", () -> send(view, "call askUserForClarification {\"clarification\":{\"overallDescription\":" //$NON-NLS-1$ //$NON-NLS-2$
                + "\"E2E needs details\",\"questions\":[{\"text\":\"Which format?\",\"options\":[\"CSV\",\"JSON\"],\"multiSelect\":false," //$NON-NLS-1$
                + "\"optional\":false},{\"text\":\"Anything else?\",\"optional\":true}]}}")); //$NON-NLS-1$
        check("the questions are shown as a form", () -> yes(view, //$NON-NLS-1$
                "done() && last().querySelectorAll('form[data-role=clarification] [data-question-index]').length === 2")); //$NON-NLS-1$
        act("the form is answered", () -> { //$NON-NLS-1$
            // Taken inside the action, just before submit, so the check counts only answers added
            // afterwards.
            mark = answers(view);
            // Ticks CSV, fills the free-text answer and submits through the click helper. check()
            // fails the step if the form or its submit button is missing.
            check(js(view, "var f = last().querySelector('form[data-role=clarification]');" //$NON-NLS-1$
                    + " f.querySelector('[data-question-index=\"0\"] input[value=CSV]').checked = true;" //$NON-NLS-1$
                    + " f.querySelector('[data-question-index=\"1\"] [data-role=answer]').value = 'e2e extra answer';" //$NON-NLS-1$
                    + " return click(f.querySelector('[data-action=clarify-submit]'));")); //$NON-NLS-1$
        });
        check("the answers go back and the plan goes on in the same turn", () -> { //$NON-NLS-1$
            // the stand-in gateway finds the first question's call again in the follow-up (it quotes the question as
            // context), so the plan goes on with the same tool
            waitingFor = "a further answer in the turn; the turn shows: " + str(view, "txt(last())"); //$NON-NLS-1$ //$NON-NLS-2$
            // A disabled submit button shows that the answers were sent. A higher answer count in
            // the same turn shows that the plan went on.
            return yes(view, "done() && q('form[data-role=clarification] [data-action=clarify-submit]').disabled") //$NON-NLS-1$
                    && answers(view) > mark;
        });
        act("new chat", () -> click(view, "#btn-new-chat")); //$NON-NLS-1$ //$NON-NLS-2$
        check("the chat is stored with the answers", () -> { //$NON-NLS-1$
            // The stored chat is found by the clarification's description, then checked for both
            // submitted answers.
            Path file = historyFileContaining("E2E needs details"); //$NON-NLS-1$
            waitingFor = "the stored chat with the answers: " + (file == null ? "no file" : read(file)); //$NON-NLS-1$ //$NON-NLS-2$
            return file != null && read(file).contains("e2e extra answer") && read(file).contains("CSV"); //$NON-NLS-1$ //$NON-NLS-2$
        });

        job("context"); //$NON-NLS-1$
        act("new chat", () -> click(view, "#btn-new-chat")); //$NON-NLS-1$ //$NON-NLS-2$
        check("an empty conversation", () -> yes(view, "qa('#conversation .turn').length === 0")); //$NON-NLS-1$ //$NON-NLS-2$
        // One focused job whose prompt carries the "prompt 577" text. Because the gateway repeats
        // its input, that prompt shows up in a later answer.
        act("the studio focuses an item", () -> service().updateContext(List.of(new FocusedItem(Map.of(IFocusedItem.Keys.id, "e2eJob"), //$NON-NLS-1$ //$NON-NLS-2$
                IFocusedItem.Types.Process, null, "E2E focused job", "Job E2E focused job, prompt 577")))); //$NON-NLS-1$ //$NON-NLS-2$
        check("the page shows the focused item", () -> yes(view, "/E2E focused job/.test(txt('[data-context-id][data-kind=focused]'))")); //$NON-NLS-1$ //$NON-NLS-2$
        act("the context menu is opened", () -> click(view, "#btn-add-context")); //$NON-NLS-1$ //$NON-NLS-2$
        // Two action providers are expected: action-0 picks files and action-1 picks a folder.
        check("it offers the file and folder actions", () -> yes(view, "qa('#context-menu [data-provider-type=action]').length === 2")); //$NON-NLS-1$ //$NON-NLS-2$
        act("files are picked", () -> click(view, "#context-menu [data-provider-id=action-0]")); //$NON-NLS-1$ //$NON-NLS-2$
        // No action. The check drives the GTK chooser on each poll until it has closed.
        step("the file dialog is answered with a file", null, () -> chooseInFileDialog(notes)); //$NON-NLS-1$
        check("the file is attached", () -> yes(view, "/notes\\.txt/.test(txt('[data-context-id][data-kind=manual]'))")); //$NON-NLS-1$ //$NON-NLS-2$
        act("a folder is picked", () -> { //$NON-NLS-1$
            click(view, "#btn-add-context"); //$NON-NLS-1$
            click(view, "#context-menu [data-provider-id=action-1]"); //$NON-NLS-1$
        });
        step("the folder dialog is answered with a folder", null, () -> chooseInFileDialog(path("context/docs"))); //$NON-NLS-1$ //$NON-NLS-2$
        check("the folder is attached", () -> yes(view, "qa('[data-context-id][data-kind=manual]').some(function (c) { return /docs/.test(txt(c)); })")); //$NON-NLS-1$ //$NON-NLS-2$
        // Clicks the remove button of the manual context whose text mentions docs; check-free js,
        // so a missing entry surfaces as a script error.
        act("the folder is removed", () -> js(view, "var c = qa('[data-context-id][data-kind=manual]').filter(function (c) { return /docs/.test(txt(c)); })[0];" //$NON-NLS-1$
                + " return click(c.querySelector('[data-action=remove-context]'));")); //$NON-NLS-1$
        check("only the file stays attached", () -> yes(view, "qa('[data-context-id][data-kind=manual]').length === 1")); //$NON-NLS-1$ //$NON-NLS-2$
        // The expected text is the focused item's prompt, which reaches the answer only if the
        // context goes with the question.
        ask("the focused item and the file go with the question", () -> view, "E2E what is attached?", //$NON-NLS-1$ //$NON-NLS-2$
                "Job E2E focused job, prompt 577"); //$NON-NLS-1$
        check("the file goes with the question, the removed folder does not", () -> { //$NON-NLS-1$
            waitingFor = "File: " + notes + " in the answer: " + str(view, "answer()"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            String answer = str(view, "answer()"); //$NON-NLS-1$
            // The repeated question must list "File: " with the attached path and must not list
            // any "Folder: ", since the folder was removed.
            return answer.contains("File: " + notes) && !answer.contains("Folder: "); //$NON-NLS-1$ //$NON-NLS-2$
        });
        act("the attached file is read", () -> send(view, "call read " + readArgs(notes, "e2e attached"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // Attaching a file grants the read: it is read with no permission block in the turn.
        check("it is read without a permission request", () -> answered(view, "e2e attached file content 314") //$NON-NLS-1$ //$NON-NLS-2$
                && yes(view, "!last().querySelector('[data-role=file-permission]')")); //$NON-NLS-1$

        job("token usage"); //$NON-NLS-1$
        act("the token usage preference is turned on, new chat", () -> { //$NON-NLS-1$
            // The preference is written directly to the instance scope, without the preference
            // page; the new chat that follows starts with it set.
            InstanceScope.INSTANCE.getNode(PLUGIN_ID).putBoolean("token_usage", true); //$NON-NLS-1$
            click(view, "#btn-new-chat"); //$NON-NLS-1$
        });
        ask("a question is answered", () -> view, "E2E tokens", "E2E tokens"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        check("the answer shows the token usage", () -> yes(view, "txt(last().querySelector('.token-usage'))")); //$NON-NLS-1$ //$NON-NLS-2$
        act("the preference is turned off", () -> InstanceScope.INSTANCE.getNode(PLUGIN_ID).putBoolean("token_usage", false)); //$NON-NLS-1$ //$NON-NLS-2$
        ask("a question is answered", () -> view, "E2E no tokens", "E2E no tokens"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        check("the answer shows no token usage", () -> yes(view, "!last().querySelector('.token-usage')")); //$NON-NLS-1$ //$NON-NLS-2$

        job("feedback"); //$NON-NLS-1$
        act("a comment is typed and the answer marked helpful", () -> check(js(view, //$NON-NLS-1$
                "last().querySelector('[data-role=feedback-comment]').value = 'e2e comment';" //$NON-NLS-1$
                        + " return click(last().querySelector('[data-action=feedback][data-feedback=positive]'));"))); //$NON-NLS-1$
        check("the feedback reaches the telemetry", () -> { //$NON-NLS-1$
            waitingFor = "a STUDIO_AI_FEEDBACK event with positive and the comment: " + telemetry.size() + " events"; //$NON-NLS-1$ //$NON-NLS-2$
            // message() appends the record's parameters, so the event name, the rating and the
            // comment are found whether they sit in the message or the parameters.
            return telemetry.stream().map(E2eRun::message).anyMatch(
                    m -> m.contains("STUDIO_AI_FEEDBACK") && m.contains("positive") && m.contains("e2e comment")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    && yes(view, "!last().querySelector('[data-action=feedback]')"); //$NON-NLS-1$
        });

        job("links"); //$NON-NLS-1$
        // The expected text is the second URL, which shows that the answer repeated both links.
        ask("an answer holds links", () -> view, "E2E links https://help.qlik.com/e2e-trusted and https://example.org/e2e-untrusted", //$NON-NLS-1$ //$NON-NLS-2$
                "e2e-untrusted"); //$NON-NLS-1$
        act("the trusted link is clicked", () -> check(js(view, //$NON-NLS-1$
                "return click(last().querySelector('[data-resp-id] a[href=\"https://help.qlik.com/e2e-trusted\"]'));"))); //$NON-NLS-1$
        // The trusted link must reach the script without any confirmation dialog.
        check("it is opened directly", () -> launchedUrls().contains("https://help.qlik.com/e2e-trusted") && linkDialog() == null); //$NON-NLS-1$
        act("the other link is clicked", () -> check(js(view, //$NON-NLS-1$
                "return click(last().querySelector('[data-resp-id] a[href=\"https://example.org/e2e-untrusted\"]'));"))); //$NON-NLS-1$
        // Cancel in the confirmation must leave the URL out of launched.txt.
        step("it asks first; Cancel", null, () -> pressInShell("Open external link", "Cancel")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        check("it is not opened", () -> linkDialog() == null && !launchedUrls().contains("https://example.org/e2e-untrusted")); //$NON-NLS-1$ //$NON-NLS-2$
        act("the other link is clicked again", () -> check(js(view, //$NON-NLS-1$
                "return click(last().querySelector('[data-resp-id] a[href=\"https://example.org/e2e-untrusted\"]'));"))); //$NON-NLS-1$
        step("it asks first; Open", null, () -> pressInShell("Open external link", "Open")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        check("it is opened", () -> launchedUrls().contains("https://example.org/e2e-untrusted")); //$NON-NLS-1$ //$NON-NLS-2$

        job("message"); //$NON-NLS-1$
        act("the studio shows a message", () -> service().showMessage("e2e-msg", "E2E title", "E2E message 42")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        // Title and message must both be in the message's element, title first.
        check("the page shows it", () -> yes(view, "/E2E title[\\s\\S]*E2E message 42/.test(txt('.sys-msg[data-msg-id=e2e-msg]'))")); //$NON-NLS-1$ //$NON-NLS-2$
        act("it is closed", () -> click(view, ".sys-msg[data-msg-id=e2e-msg] [data-action=close-message]")); //$NON-NLS-1$ //$NON-NLS-2$
        check("it is gone", () -> yes(view, "!q('.sys-msg[data-msg-id=e2e-msg]')")); //$NON-NLS-1$ //$NON-NLS-2$

        job("question from the studio"); //$NON-NLS-1$
        act("another plug-in asks a question in a new chat", () -> { //$NON-NLS-1$
            // The question opens a new chat with a single turn, so any finished turn counts;
            // send() is not used here to record the count.
            turnsBefore = 0;
            service().showChatbot(new ChatbotAssistantQuestion(AGENT_ID, "E2E studio label", "E2E studio question", true), false); //$NON-NLS-1$ //$NON-NLS-2$
        });
        check("the view shows it in a new chat, with its answer", () -> { //$NON-NLS-1$
            waitingFor = "one turn showing the label and answering the question; the page shows: " + str(view, "txt('#conversation')"); //$NON-NLS-1$ //$NON-NLS-2$
            // The user message shows the label rather than the question, and the gateway's answer
            // repeats the question.
            return yes(view, "qa('#conversation .turn').length === 1 && /^E2E studio label/.test(txt('#conversation .msg.user'))") //$NON-NLS-1$
                    && answered(view, "E2E studio question"); //$NON-NLS-1$
        });

        job("preferences"); //$NON-NLS-1$
        // The action opens the Window menu and queues a press on its Preferences item; the check
        // waits for the dialog.
        step("Window > Preferences opens", this::openPreferencesFromMenu, () -> preferenceShell() != null); //$NON-NLS-1$
        act("the assistant's page is selected", () -> selectPreferencePage("AI Assistant")); //$NON-NLS-1$ //$NON-NLS-2$
        check("it shows the model and the language", () -> { //$NON-NLS-1$
            waitingFor = "the model and language fields"; //$NON-NLS-1$
            // The model combo must show the same label the view shows for the configured model.
            return modelCombo() != null && languageCombo() != null && modelLabel().equals(modelCombo().getText());
        });
        check("the file permission page is under it", () -> { //$NON-NLS-1$
            // A tree item is expanded by sending an Expand event, which lets the tree's viewer
            // create the child items before they are counted.
            Tree tree = findControl(preferenceShell(), Tree.class);
            TreeItem item = treeItem(tree, "AI Assistant"); //$NON-NLS-1$
            Event expand = new Event();
            expand.item = item;
            tree.notifyListeners(SWT.Expand, expand);
            item.setExpanded(true);
            return item.getItemCount() == 1 && "File Permissions".equals(item.getItem(0).getText()); //$NON-NLS-1$
        });
        act("French is chosen and the page's model label is blanked", () -> { //$NON-NLS-1$
            Combo language = languageCombo();
            // The entry is looked up by French's name in French, the same text languageCombo uses
            // to find this combo.
            language.select(language.indexOf(Locale.FRENCH.getDisplayLanguage(Locale.FRANCE)));
            language.notifyListeners(SWT.Selection, new Event());
            // The label is blanked so that the later check proves the view rewrites it after
            // Apply.
            js(view, "q('#model-label').textContent = ''; return true;"); //$NON-NLS-1$
        });
        step("Apply and Close", () -> pressLater(findButton(preferenceShell(), "Apply and Close")), () -> preferenceShell() == null); //$NON-NLS-1$ //$NON-NLS-2$
        check("the language is stored", () -> { //$NON-NLS-1$
            // The .prefs file is read as well as the live store, to show the value was flushed to
            // disk.
            String prefs = read(workspaceFile(".metadata/.plugins/org.eclipse.core.runtime/.settings/" + PLUGIN_ID + ".prefs")); //$NON-NLS-1$ //$NON-NLS-2$
            waitingFor = "answer_lang=fr in the store and its file: " + prefs; //$NON-NLS-1$
            return "fr".equals(Platform.getPreferencesService().getString(PLUGIN_ID, "answer_lang", null, null)) //$NON-NLS-1$ //$NON-NLS-2$
                    && prefs.contains("answer_lang=fr"); //$NON-NLS-1$
        });
        check("the view shows the model again", () -> modelLabel().equals(str(view, "txt('#model-label')"))); //$NON-NLS-1$ //$NON-NLS-2$

        job("embedded widget"); //$NON-NLS-1$
        // embedWidget creates and opens the host shell; the check finds the browser inside it and
        // waits for an enabled input.
        step("another plug-in embeds the chat", this::embedWidget, () -> { //$NON-NLS-1$
            host = SmokeRun.findBrowser(hostShell);
            waitingFor = "the embedded page with an enabled question box"; //$NON-NLS-1$
            return host != null && yes(host, "q('#input') && !q('#input').disabled && txt('#model-label')"); //$NON-NLS-1$
        });
        // The embedded page must be in window mode 1, hide the brand and still offer suggestions.
        check("it is in window mode 1, without the brand, with the suggestions", () -> yes(host, //$NON-NLS-1$
                "document.body.getAttribute('data-window-mode') === '1' && !vis('#brand') && qa('[data-suggestion-index]').length > 0")); //$NON-NLS-1$
        act("the studio focuses another item", () -> service().updateContext(List.of(new FocusedItem(Map.of(IFocusedItem.Keys.id, "e2eJob2"), //$NON-NLS-1$ //$NON-NLS-2$
                IFocusedItem.Types.Process, null, "E2E second job", "Job E2E second job")))); //$NON-NLS-1$ //$NON-NLS-2$
        check("both pages show it", () -> yes(host, "/E2E second job/.test(txt('[data-context-id][data-kind=focused]'))") //$NON-NLS-1$ //$NON-NLS-2$
                && yes(view, "/E2E second job/.test(txt('[data-context-id][data-kind=focused]'))")); //$NON-NLS-1$
        // A method call by reflection on the widget's runtime class, with the message's id, title
        // and text.
        act("its own message is shown", () -> hostWidget.getClass().getMethod("showMessage", String.class, String.class, String.class) //$NON-NLS-1$
                .invoke(hostWidget, "e2e-host-msg", "E2E host", "E2E host message")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        check("its page shows it", () -> yes(host, "/E2E host message/.test(txt('.sys-msg[data-msg-id=e2e-host-msg]'))")); //$NON-NLS-1$ //$NON-NLS-2$
        ask("a question is answered in it", () -> host, "E2E embedded question", "E2E embedded question"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // Disabling the input box must disable both the input and the send button in the page.
        act("its input box is turned off", () -> hostWidget.getClass().getMethod("setInputBoxEnabled", boolean.class).invoke(hostWidget, false)); //$NON-NLS-1$
        check("the page honours it", () -> yes(host, "q('#input').disabled && q('#btn-send').disabled")); //$NON-NLS-1$ //$NON-NLS-2$
        act("and on", () -> hostWidget.getClass().getMethod("setInputBoxEnabled", boolean.class).invoke(hostWidget, true)); //$NON-NLS-1$ //$NON-NLS-2$
        check("the page honours it", () -> yes(host, "!q('#input').disabled")); //$NON-NLS-1$ //$NON-NLS-2$

        job("context search"); //$NON-NLS-1$
        // Opens the host's items provider from the embedded page's context menu.
        act("the embedded page's item provider is opened", () -> { //$NON-NLS-1$
            click(host, "#btn-add-context"); //$NON-NLS-1$
            click(host, "#context-menu [data-provider-type=items]"); //$NON-NLS-1$
        });
        check("the first page of items is shown, with more", () -> { //$NON-NLS-1$
            waitingFor = "20 results and the more button: " + str(host, "qa('[data-result-id]').length"); //$NON-NLS-1$ //$NON-NLS-2$
            // Of the 25 items, a first page of 20 is shown with the more button, and the provider
            // must have been told its view opened.
            return yes(host, "qa('#context-search-results [data-result-id]').length === 20 && vis('#context-search-more')") //$NON-NLS-1$
                    && providerCalls.contains("open items"); //$NON-NLS-1$
        });
        act("more is pressed", () -> click(host, "#context-search-more")); //$NON-NLS-1$ //$NON-NLS-2$
        // After more, all 25 items are shown and the more button is hidden.
        check("all items are shown", () -> yes(host, "qa('#context-search-results [data-result-id]').length === 25 && !vis('#context-search-more')")); //$NON-NLS-1$ //$NON-NLS-2$
        act("a slow search is started and cancelled", () -> { //$NON-NLS-1$
            // Cleared so that "aborted" can only come from this search. The page cancels after 900
            // ms while the provider's slow search would run for 3 s.
            providerCalls.clear();
            js(host, "setval('#context-search-input', 'slow'); setTimeout(function () { q('#context-search-cancel').click(); }, 900); return true;"); //$NON-NLS-1$
        });
        check("the provider sees the search aborted and no result is shown", () -> { //$NON-NLS-1$
            waitingFor = "the provider's search aborted: " + providerCalls; //$NON-NLS-1$
            return providerCalls.contains("aborted") && yes(host, "qa('#context-search-results [data-result-id]').length === 0"); //$NON-NLS-1$ //$NON-NLS-2$
        });
        act("the filter is changed", () -> js(host, "setval('#context-search-input', 'item 07'); return true;")); //$NON-NLS-1$ //$NON-NLS-2$
        // Among the labels "E2E item 01" to "E2E item 25", the check expects a single result for
        // the filter "item 07".
        check("one item matches", () -> yes(host, "qa('#context-search-results [data-result-id]').length === 1")); //$NON-NLS-1$ //$NON-NLS-2$
        act("it is picked and the search closed", () -> { //$NON-NLS-1$
            click(host, "#context-search-results [data-result-id]"); //$NON-NLS-1$
            // The close button is clicked 300 ms later, after the pick's click has run.
            js(host, "setTimeout(function () { q('#context-search-close').click(); }, 300); return true;"); //$NON-NLS-1$
        });
        check("it is attached and the provider's view closed", () -> yes(host, //$NON-NLS-1$
                "/E2E item 07/.test(txt('[data-context-id][data-kind=manual]')) && !vis('#context-search')") //$NON-NLS-1$
                && providerCalls.contains("close items")); //$NON-NLS-1$
        act("the variable provider is opened and a variable picked", () -> { //$NON-NLS-1$
            // The caret is put at the end of the input so that the picked variable is inserted
            // after the typed text.
            js(host, "setval('#input', 'E2E variable value: '); var i = q('#input'); i.focus(); i.setSelectionRange(i.value.length, i.value.length); return true;"); //$NON-NLS-1$
            click(host, "#btn-add-context"); //$NON-NLS-1$
            click(host, "#context-menu [data-provider-type=variables]"); //$NON-NLS-1$
        });
        check("the variables are shown", () -> yes(host, "qa('#context-search-results [data-result-id]').length === 2")); //$NON-NLS-1$ //$NON-NLS-2$
        // Picking e2eVar must insert ${e2eVar} into the input; the script closes the search and
        // returns that test.
        act("one is picked", () -> check(js(host, "var r = qa('#context-search-results [data-result-id]').filter(function (e) { return /e2eVar/.test(txt(e)); })[0];" //$NON-NLS-1$
                + " r.click(); q('#context-search-close').click(); return /\\$\\{e2eVar\\}/.test(q('#input').value);"))); //$NON-NLS-1$
        act("the question is sent", () -> { //$NON-NLS-1$
            // The count is recorded here because this question is sent with a plain click rather
            // than send().
            turnsBefore = turns(host);
            check(js(host, "return click('#btn-send');")); //$NON-NLS-1$
        });
        // 4711 is the value createContextObject gives e2eVar, and "Repository item: E2E item 07"
        // is the picked item's prompt; both must reach the answer.
        check("the item and the variable's value go with it", () -> answered(host, "E2E variable value: 4711") //$NON-NLS-1$
                && str(host, "answer()").contains("Repository item: E2E item 07")); //$NON-NLS-1$ //$NON-NLS-2$

        job("modification review"); //$NON-NLS-1$
        act("new chat", () -> click(view, "#btn-new-chat")); //$NON-NLS-1$ //$NON-NLS-2$
        check("an empty conversation", () -> yes(view, "qa('#conversation .turn').length === 0")); //$NON-NLS-1$ //$NON-NLS-2$
        act("the extension's agent changes a job", () -> { //$NON-NLS-1$
            // Cleared so that the check sees only this change's events.
            E2eModelExtension.EVENTS.clear();
            send(view, CHANGE_MODEL);
        });
        check("the review is shown with the change", () -> { //$NON-NLS-1$
            waitingFor = "a review in the answer; events " + E2eModelExtension.EVENTS + "; the turn shows: " + str(view, "txt(last())"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // The review must show the summary, carry a compare link with the connection id and
            // type PROCESS, and the change must already be applied.
            return yes(view, "done() && /E2E job: 1 component changed/.test(txt(last().querySelector('[data-role=modification-review]')))" //$NON-NLS-1$
                    + " && last().querySelector('[data-action=open-compare][data-id=" + E2eModelExtension.CONNECTION_ID + "][data-type=PROCESS]')") //$NON-NLS-1$ //$NON-NLS-2$
                    && E2eModelExtension.EVENTS.contains("applied"); //$NON-NLS-1$
        });
        act("the diff link is clicked", () -> click(view, "#conversation .turn:last-child [data-action=open-compare]")); //$NON-NLS-1$ //$NON-NLS-2$
        check("the extension shows its diff", () -> E2eModelExtension.EVENTS.contains("diff " + E2eModelExtension.CONNECTION_ID)); //$NON-NLS-1$ //$NON-NLS-2$
        act("keep is pressed", () -> click(view, "#conversation .turn:last-child [data-action=review-keep]")); //$NON-NLS-1$ //$NON-NLS-2$
        // Keep must record "kept" in the extension, mark the review as kept and remove its undo
        // button.
        check("the change is kept", () -> E2eModelExtension.EVENTS.contains("kept") //$NON-NLS-1$
                && yes(view, "/kept/.test(txt(last().querySelector('[data-role=review-status]'))) && !last().querySelector('[data-action=review-undo]')")); //$NON-NLS-1$
        act("the tool changes the job again", () -> send(view, CHANGE_MODEL)); //$NON-NLS-1$
        check("a new review is shown", () -> yes(view, "done() && last().querySelector('[data-role=modification-review] [data-action=review-undo]')")); //$NON-NLS-1$ //$NON-NLS-2$
        act("undo is pressed", () -> click(view, "#conversation .turn:last-child [data-action=review-undo]")); //$NON-NLS-1$ //$NON-NLS-2$
        // Undo must record "undone" in the extension and show undone in the review status.
        check("the change is undone", () -> E2eModelExtension.EVENTS.contains("undone") //$NON-NLS-1$
                && yes(view, "/undone/.test(txt(last().querySelector('[data-role=review-status]')))")); //$NON-NLS-1$
        act("the tool changes the job a third time", () -> { //$NON-NLS-1$
            // Cleared so that an earlier "undone" cannot satisfy the check after the new chat.
            E2eModelExtension.EVENTS.clear();
            send(view, CHANGE_MODEL);
        });
        check("a new review is shown", () -> yes(view, "done() && last().querySelector('[data-role=modification-review] [data-action=review-undo]')")); //$NON-NLS-1$ //$NON-NLS-2$
        act("new chat is pressed with the change pending", () -> click(view, "#btn-new-chat")); //$NON-NLS-1$ //$NON-NLS-2$
        step("the confirm dialog is answered yes", null, () -> pressInShell("Start a new conversation", "Yes")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // Starting a new chat while the change is pending must undo it.
        check("the pending change is undone and the conversation cleared", () -> E2eModelExtension.EVENTS.contains("undone") //$NON-NLS-1$ //$NON-NLS-2$
                && yes(view, "qa('#conversation .turn').length === 0")); //$NON-NLS-1$

        job("history"); //$NON-NLS-1$
        // Eleven more chats are stored on top of the earlier ones, more than the first page of ten
        // the next check expects.
        for (int i = 1; i <= 11; i++) {
            // The letter runs from 'a' for i = 1 to 'k' for i = 11; for example, i = 3 gives "E2E
            // history c", the chat renamed later.
            String question = "E2E history " + (char) ('a' + i - 1); //$NON-NLS-1$
            act("new chat for " + question, () -> click(view, "#btn-new-chat")); //$NON-NLS-1$ //$NON-NLS-2$
            check("an empty conversation", () -> yes(view, "qa('#conversation .turn').length === 0")); //$NON-NLS-1$ //$NON-NLS-2$
            ask(question, () -> view, question, question);
        }
        act("the history is opened", () -> click(view, "#btn-history")); //$NON-NLS-1$ //$NON-NLS-2$
        check("it lists the first page of past chats, with more", () -> { //$NON-NLS-1$
            waitingFor = "10 items and more: " + str(view, "qa('li[data-history-id]').length"); //$NON-NLS-1$ //$NON-NLS-2$
            return yes(view, "vis('#history-panel') && qa('li[data-history-id]').length === 10 && vis('#history-more')"); //$NON-NLS-1$
        });
        act("more is pressed", () -> click(view, "#history-more")); //$NON-NLS-1$ //$NON-NLS-2$
        check("the next page is listed", () -> { //$NON-NLS-1$
            waitingFor = "all " + historyCount() + " items: " + str(view, "qa('li[data-history-id]').length"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // The full list must have as many entries as there are chat files on disk, with the
            // more button gone.
            return yes(view, "qa('li[data-history-id]').length === " + historyCount() + " && !vis('#history-more')"); //$NON-NLS-1$ //$NON-NLS-2$
        });
        // The rename is confirmed with an Enter keydown in the rename input; the script returns
        // whether the entry now shows the new title.
        act("a chat is renamed", () -> check(js(view, "var li = qa('li[data-history-id]').filter(function (l) { return /E2E history c/.test(txt(l)); })[0];" //$NON-NLS-1$
                + " li.querySelector('[data-action=history-rename]').click(); var i = li.querySelector('[data-role=rename-input]');" //$NON-NLS-1$
                + " i.value = 'E2E renamed chat'; i.dispatchEvent(new KeyboardEvent('keydown', {key: 'Enter', bubbles: true}));" //$NON-NLS-1$
                + " return /E2E renamed chat/.test(txt(li));"))); //$NON-NLS-1$
        // The title is stored in index.json, so a quoted match there shows the rename was saved.
        check("the new title is stored", () -> read(historyIndex()).contains("\"E2E renamed chat\"")); //$NON-NLS-1$ //$NON-NLS-2$
        act("the history is searched", () -> js(view, "setval('#history-search', 'renamed'); return true;")); //$NON-NLS-1$ //$NON-NLS-2$
        check("only the match is listed", () -> yes(view, //$NON-NLS-1$
                "qa('li[data-history-id]').length === 1 && /E2E renamed chat/.test(txt('li[data-history-id]'))")); //$NON-NLS-1$
        act("it is restored", () -> click(view, "li[data-history-id] [data-action=history-restore]")); //$NON-NLS-1$ //$NON-NLS-2$
        check("its conversation is shown", () -> { //$NON-NLS-1$
            waitingFor = "the restored chat; the page shows: " + str(view, "txt('#conversation')"); //$NON-NLS-1$ //$NON-NLS-2$
            // the page shows what the stored chat holds: the question and the agents' tree (the stored chat keeps no
            // displayed answer text of the stand-in gateway's answers)
            return yes(view, "!vis('#history-panel') && txt('#title') === 'E2E renamed chat' && qa('#conversation .turn').length === 1" //$NON-NLS-1$
                    + " && /E2E history c/.test(txt('#conversation .msg.user')) && q('#conversation details.tree')"); //$NON-NLS-1$
        });
        ask("it goes on", () -> view, "E2E continued", "E2E continued"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        act("new chat", () -> click(view, "#btn-new-chat")); //$NON-NLS-1$ //$NON-NLS-2$
        check("the continued chat keeps its record", () -> { //$NON-NLS-1$
            String index = read(historyIndex());
            waitingFor = "one record titled E2E renamed chat whose file holds E2E continued"; //$NON-NLS-1$
            // Exactly one index entry with the title shows that continuing the restored chat
            // updated its record rather than adding another.
            return occurrences(index, "\"E2E renamed chat\"") == 1 && historyFileContaining("E2E continued") != null; //$NON-NLS-1$ //$NON-NLS-2$
        });
        act("the history is opened and a chat deleted", () -> { //$NON-NLS-1$
            click(view, "#btn-history"); //$NON-NLS-1$
            // The search narrows the list to chat d before its delete button is pressed.
            js(view, "setval('#history-search', 'history d'); return true;"); //$NON-NLS-1$
        });
        act("its delete button is pressed", () -> check(js(view, "return qa('li[data-history-id]').length === 1" //$NON-NLS-1$
                + " && click(q('li[data-history-id] [data-action=history-delete]'));"))); //$NON-NLS-1$
        step("the confirm dialog is cancelled", null, () -> pressInShell("Delete conversation", "Cancel")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        check("the chat stays", () -> yes(view, "qa('li[data-history-id]').length === 1") && historyFileContaining("E2E history d") != null); //$NON-NLS-1$ //$NON-NLS-2$
        act("its delete button is pressed again", () -> click(view, "li[data-history-id] [data-action=history-delete]")); //$NON-NLS-1$ //$NON-NLS-2$
        step("the confirm dialog is answered OK", null, () -> pressInShell("Delete conversation", "OK")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // After OK the chat must be gone from the list, from the chat files and from index.json.
        check("the chat is gone from the list and the disk", () -> yes(view, "qa('li[data-history-id]').length === 0") //$NON-NLS-1$
                && historyFileContaining("E2E history d") == null && !read(historyIndex()).contains("E2E history d")); //$NON-NLS-1$ //$NON-NLS-2$
        act("the history is closed", () -> click(view, "#history-close")); //$NON-NLS-1$ //$NON-NLS-2$
        check("the chat is shown again", () -> yes(view, "!vis('#history-panel')")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // ---------------------------------------------------------------------------------------------------------------
    // building the step list

    private void job(String name) {
        job = name;
        jobs.add(name);
        // The whole name must match the regular expression, which defaults to ".*". For example,
        // ONLY="links|history" skips every job other than those two and "start".
        if (!"start".equals(name) && !name.matches(System.getProperty(ONLY, ".*"))) { //$NON-NLS-1$ //$NON-NLS-2$
            skippedJobs.add(name);
        }
    }

    private void step(String name, Action action, Check until) {
        // The step records the job set by the latest job() call.
        steps.add(new Step(job, name, action, until));
    }

    private void act(String name, Action action) {
        // The condition is already true, so the step passes on the tick after its action.
        step(name, action, () -> true);
    }

    private void check(String name, Check until) {
        step(name, null, until);
    }

    /**
     * Sends a question from the page and waits for the finished answer that contains the expected text.
     */
    private void ask(String name, Supplier<Browser> page, String question, String expected) {
        // The page is given through a supplier because view and host are assigned only when
        // earlier steps run, after the step list is built.
        step(name, () -> send(page.get(), question), () -> answered(page.get(), expected));
    }

    // ---------------------------------------------------------------------------------------------------------------
    // running it

    @Override
    public void run() {
        // Once the display is disposed, the timer chain simply stops.
        if (display.isDisposed()) {
            return;
        }
        if (busy) {
            // a dialog's loop runs inside a step: the step is polled again once it is done
            display.timerExec(POLL_MILLIS, this);
            return;
        }
        busy = true;
        try {
            tick();
        } finally {
            busy = false;
        }
    }

    /**
     * Runs at most one stage of the current step per call and reschedules itself, except after
     * finish or when next() has scheduled the following step.
     */
    private void tick() {
        if (index >= steps.size()) {
            finish();
            return;
        }
        Step step = steps.get(index);
        // Updated on every tick, including ticks that only wait, so the watchdog reports only when
        // the UI thread stops ticking.
        lastTick = System.currentTimeMillis();
        if (failedJobs.contains(step.job) || skippedJobs.contains(step.job)) {
            next();
            return;
        }
        long now = System.currentTimeMillis();
        try {
            // The first tick of a step sets its deadline and runs its action, then returns. The
            // condition is first tested one poll later, and a step without an action tests it
            // straight away.
            if (!acted) {
                acted = true;
                waitingFor = ""; //$NON-NLS-1$
                stepDeadline = now + STEP_SECONDS * 1000L;
                if (step.action != null) {
                    step.action.run();
                    display.timerExec(POLL_MILLIS, this);
                    return;
                }
            }
            if (step.until.test()) {
                report("ok   " + step.job + ": " + step.name); //$NON-NLS-1$ //$NON-NLS-2$
                next();
                return;
            }
            // The step's deadline and the overall deadline are both checked, and only after the
            // condition has failed on this tick.
            if (now > stepDeadline || now > deadline) {
                fail(step, "timed out, waiting for: " + waitingFor); //$NON-NLS-1$
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace(System.out);
            fail(step, e + (waitingFor.isEmpty() ? "" : "; waiting for: " + waitingFor)); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
        display.timerExec(POLL_MILLIS, this);
    }

    private void next() {
        index++;
        acted = false;
        // The next step starts 20 ms later instead of after a full poll interval.
        display.timerExec(20, this);
    }

    private void fail(Step step, String why) {
        report("FAIL " + step.job + ": " + step.name + ": " + why); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        failedJobs.add(step.job);
        // where the assistant's threads are, to tell a waiting task from a lost answer
        Thread.getAllStackTraces().forEach((thread, frames) -> {
            if (java.util.Arrays.stream(frames).anyMatch(f -> f.getClassName().startsWith("org.talend.studio.ai"))) { //$NON-NLS-1$
                StringBuilder trace = new StringBuilder("  thread " + thread.getName() + ":"); //$NON-NLS-1$ //$NON-NLS-2$
                // At most 25 frames per thread keep the report short.
                for (int i = 0; i < Math.min(frames.length, 25); i++) {
                    trace.append("\n    at ").append(frames[i]); //$NON-NLS-1$
                }
                report(trace.toString());
            }
        });
        // Closing what the step left open gives the next job a clean workbench; the rest of this
        // job is then passed over through failedJobs.
        closeDialogs();
        next();
    }

    private void finish() {
        List<String> passed = new ArrayList<>(jobs);
        passed.removeAll(failedJobs);
        passed.removeAll(skippedJobs);
        // Exit code 0 only when no job failed; skipped jobs do not count against it.
        exitCode = failedJobs.isEmpty() ? 0 : 1;
        report("jobs passed: " + passed); //$NON-NLS-1$
        report((failedJobs.isEmpty() ? "OK: every job passed" : "FAILED: " + failedJobs)); //$NON-NLS-1$ //$NON-NLS-2$
        closeDialogs();
        if (hostShell != null && !hostShell.isDisposed()) {
            hostShell.dispose();
        }
        // Queued with asyncExec so that the workbench closes after this tick returns.
        display.asyncExec(workbench::close);
    }

    /**
     * Closes what a failed step left open: the dialogs, and an OS file chooser.
     */
    private void closeDialogs() {
        // An open chooser is cancelled first. Then every other visible shell is closed, except the
        // main window and the host shell.
        cancelFileChooser();
        Shell main = mainShell();
        for (Shell shell : display.getShells()) {
            if (shell != main && shell != hostShell && !shell.isDisposed() && shell.isVisible()) {
                shell.close();
            }
        }
    }

    private static void report(String message) {
        // Flushed after every line so the progress lines show up in the log at once.
        System.out.println("[e2e] " + message); //$NON-NLS-1$
        System.out.flush();
    }

    // ---------------------------------------------------------------------------------------------------------------
    // the page

    private Object js(Browser browser, String body) {
        // LIB is prepended to every script because Browser.evaluate runs each one as a separate
        // function body; the helpers exist only within that call.
        if (browser == null || browser.isDisposed()) {
            throw new IllegalStateException("no page"); //$NON-NLS-1$
        }
        return browser.evaluate(LIB + body);
    }

    /**
     * String() turns null and undefined into text; a null from evaluate becomes "".
     */
    private String str(Browser browser, String expression) {
        Object value = js(browser, "return String(" + expression + ");"); //$NON-NLS-1$ //$NON-NLS-2$
        return value == null ? "" : value.toString(); //$NON-NLS-1$
    }

    /**
     * !! coerces the expression to a boolean. Any result other than true, including null, counts
     * as false.
     */
    private boolean yes(Browser browser, String expression) {
        return Boolean.TRUE.equals(js(browser, "return !!(" + expression + ");")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private int turns(Browser browser) {
        // evaluate hands back JavaScript numbers as a Java Number, hence the cast through Number.
        return ((Number) js(browser, "return qa('#conversation .turn').length;")).intValue(); //$NON-NLS-1$
    }

    private int answers(Browser browser) {
        return ((Number) js(browser, "return last() ? last().querySelectorAll('[data-resp-id]').length : 0;")).intValue(); //$NON-NLS-1$
    }

    private void click(Browser browser, String selector) {
        // jsString quotes the selector into a JavaScript string. A false result, for a missing
        // element, makes check throw.
        check(js(browser, "return click(" + SmokeRun.jsString(selector) + ");")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Throws unless the script returned exactly true.
     */
    private static void check(Object clicked) {
        if (!Boolean.TRUE.equals(clicked)) {
            throw new IllegalStateException("not found in the page"); //$NON-NLS-1$
        }
    }

    private void send(Browser browser, String question) {
        // Taken before the message goes, so answered() can tell the new turn apart from older
        // ones.
        turnsBefore = turns(browser);
        // The script refuses when the input is missing or disabled, or when the stop button shows
        // an answer still running; it then returns the reason, which is thrown.
        Object sent = js(browser, "var i = q('#input'); if (!i || i.disabled || !q('#btn-stop').hidden) { return 'the page is not ready'; }" //$NON-NLS-1$
                + " setval('#input', " + SmokeRun.jsString(question) + "); return click('#btn-send') ? 'sent' : 'no send button';"); //$NON-NLS-1$ //$NON-NLS-2$
        if (!"sent".equals(sent)) { //$NON-NLS-1$
            throw new IllegalStateException(String.valueOf(sent));
        }
    }

    /**
     * True when a new turn is finished and its answer holds the text.
     */
    private boolean answered(Browser browser, String expected) {
        // Also sets waitingFor, so a timeout report shows what the last turn held.
        waitingFor = "a finished answer with \"" + expected + "\"; the page shows: " + str(browser, "txt(last())"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // A new turn must exist, be done (feedback shown, stop hidden) and hold the expected text
        // among its answers.
        return turns(browser) > turnsBefore && yes(browser, "done()") && str(browser, "answer()").contains(expected); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Returns null until the view is open in the active page; the first step's check polls it.
     */
    private Browser findViewBrowser() {
        IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
        IWorkbenchPage page = window == null ? null : window.getActivePage();
        IViewPart part = page == null ? null : page.findView(SmokeRun.VIEW_ID);
        return part == null ? null : SmokeRun.findBrowser(window.getShell());
    }

    private String modelLabel() {
        // the label the preferences give the model set by qlik.llmgateway.model, e.g. "Stub Model" for "stub-model"
        StringBuilder label = new StringBuilder();
        // A missing property gives "". Empty parts are skipped, so "a--b" gives "A B".
        for (String part : System.getProperty("qlik.llmgateway.model", "").split("-")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            if (!part.isEmpty()) {
                label.append(label.length() == 0 ? "" : " ").append(Character.toUpperCase(part.charAt(0))) //$NON-NLS-1$ //$NON-NLS-2$
                        .append(part.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return label.toString();
    }

    // ---------------------------------------------------------------------------------------------------------------
    // the workbench and its dialogs

    private Shell mainShell() {
        // Falls back to the first workbench window when none is active.
        IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
        if (window == null && workbench.getWorkbenchWindowCount() > 0) {
            window = workbench.getWorkbenchWindows()[0];
        }
        return window == null ? null : window.getShell();
    }

    /**
     * The press is queued, so opening the view does not run inside the step.
     */
    private void pressToolbarButton() {
        ToolItem button = SmokeRun.findToolItem(mainShell(), SmokeRun.COMMAND_ID);
        if (button == null || !button.isEnabled()) {
            throw new IllegalStateException("no enabled toolbar button " + SmokeRun.COMMAND_ID); //$NON-NLS-1$
        }
        pressLater(button);
    }

    /**
     * Presses the widget from the event loop, so that a dialog it opens runs its loop outside the step.
     */
    private void pressLater(Widget widget) {
        // Throws on a missing widget so that the step fails with that reason.
        if (widget == null) {
            throw new IllegalStateException("nothing to press"); //$NON-NLS-1$
        }
        display.asyncExec(() -> {
            // The widget may be disposed by the time the queued press runs; then nothing happens.
            if (!widget.isDisposed()) {
                widget.notifyListeners(SWT.Selection, new Event());
            }
        });
    }

    /**
     * Matches the title exactly and returns the first visible shell with it.
     */
    private Shell findShell(String title) {
        for (Shell shell : display.getShells()) {
            if (!shell.isDisposed() && shell.isVisible() && title.equals(shell.getText())) {
                return shell;
            }
        }
        return null;
    }

    /**
     * Presses the button once the dialog with this title is open; true when it was pressed.
     */
    private boolean pressInShell(String title, String button) {
        // Returns false while the dialog is not open yet, so a check built on it keeps polling.
        Shell shell = findShell(title);
        waitingFor = "a dialog \"" + title + "\""; //$NON-NLS-1$ //$NON-NLS-2$
        if (shell == null) {
            return false;
        }
        Button found = findButton(shell, button);
        // A dialog without the expected button fails the step at once rather than waiting for its
        // timeout.
        if (found == null) {
            throw new IllegalStateException("no button " + button + " in " + title); //$NON-NLS-1$ //$NON-NLS-2$
        }
        pressLater(found);
        return true;
    }

    private Shell linkDialog() {
        return findShell("Open external link"); //$NON-NLS-1$
    }

    /**
     * Depth-first search; the & of mnemonics is removed before comparing the text.
     */
    private static Button findButton(Control control, String text) {
        if (control == null) {
            return null;
        }
        if (control instanceof Button && text.equals(((Button) control).getText().replace("&", ""))) { //$NON-NLS-1$ //$NON-NLS-2$
            return (Button) control;
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                Button found = findButton(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first; returns the first visible control of the type. It returns the control itself
     * when that matches.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Control> T findControl(Control control, Class<T> type) {
        if (control == null) {
            return null;
        }
        if (type.isInstance(control) && control.isVisible()) {
            return (T) control;
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                T found = findControl(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects every visible control of the type, in depth-first order.
     */
    private static void findControls(Control control, Class<? extends Control> type, List<Control> found) {
        if (type.isInstance(control) && control.isVisible()) {
            found.add(control);
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                findControls(child, type, found);
            }
        }
    }

    private void openPreferencesFromMenu() {
        Menu bar = mainShell().getMenuBar();
        for (MenuItem top : bar.getItems()) {
            // The & of mnemonics is removed before the menu texts are compared.
            if ("Window".equals(top.getText().replace("&", "")) && top.getMenu() != null) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                Menu menu = top.getMenu();
                // the workbench fills a menu when it is shown
                menu.notifyListeners(SWT.Show, new Event());
                for (MenuItem item : menu.getItems()) {
                    // startsWith also matches a label that carries a suffix after "Preferences".
                    if (item.getText().replace("&", "").startsWith("Preferences")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        pressLater(item);
                        return;
                    }
                }
            }
        }
        throw new IllegalStateException("no Window > Preferences menu item"); //$NON-NLS-1$
    }

    private Shell preferenceShell() {
        return findShell("Preferences"); //$NON-NLS-1$
    }

    /**
     * Searches only the top items and their direct children.
     */
    private static TreeItem treeItem(Tree tree, String text) {
        if (tree == null) {
            return null;
        }
        for (TreeItem item : tree.getItems()) {
            if (text.equals(item.getText())) {
                return item;
            }
            for (TreeItem child : item.getItems()) {
                if (text.equals(child.getText())) {
                    return child;
                }
            }
        }
        return null;
    }

    private void selectPreferencePage(String name) {
        Tree tree = findControl(preferenceShell(), Tree.class);
        TreeItem item = treeItem(tree, name);
        if (item == null) {
            throw new IllegalStateException("no preference page " + name); //$NON-NLS-1$
        }
        // setSelection sends no event, so a Selection event follows to make the dialog switch to
        // that page.
        tree.setSelection(item);
        Event event = new Event();
        event.item = item;
        tree.notifyListeners(SWT.Selection, event);
    }

    /**
     * Takes the first combo that is disabled or editable. The language combo, picked by its French
     * entry, is looked up separately.
     */
    private Combo modelCombo() {
        return comboWith(c -> !c.isEnabled() || (c.getStyle() & SWT.READ_ONLY) == 0);
    }

    private Combo languageCombo() {
        String french = Locale.FRENCH.getDisplayLanguage(Locale.FRANCE);
        return comboWith(c -> c.indexOf(french) >= 0);
    }

    /**
     * Gathers every visible Combo of the Preferences shell and returns the first that passes the
     * test; it returns null when the dialog is closed.
     */
    private Combo comboWith(java.util.function.Predicate<Combo> test) {
        List<Control> combos = new ArrayList<>();
        Shell shell = preferenceShell();
        if (shell != null) {
            findControls(shell, Combo.class, combos);
        }
        return combos.stream().map(Combo.class::cast).filter(test).findFirst().orElse(null);
    }

    // the file permission table of the preferences

    private Table permissionTable() {
        // The first visible Table in the Preferences shell; null while that dialog is not open.
        Shell shell = preferenceShell();
        waitingFor = "the preferences with the file permission table"; //$NON-NLS-1$
        return shell == null ? null : findControl(shell, Table.class);
    }

    private void addPermissionRule(String path) {
        // Add runs synchronously. The new row is taken to be the selected one; column 0 holds the
        // path and column 2 the read setting.
        pressNow(findButton(preferenceShell(), "Add")); //$NON-NLS-1$
        Table table = permissionTable();
        int row = table.getSelectionIndex();
        editText(table, row, 0, path);
        editCombo(table, row, 2, "Allow"); //$NON-NLS-1$
    }

    private void addAndRemoveRule() {
        // The row that Add creates has the path "hello"; it is selected and removed again.
        pressNow(findButton(preferenceShell(), "Add")); //$NON-NLS-1$
        if (!tableHasRow("hello", null, null)) { //$NON-NLS-1$
            throw new IllegalStateException("the added row is not shown"); //$NON-NLS-1$
        }
        Table table = permissionTable();
        table.setSelection(rowOf(table, "hello")); //$NON-NLS-1$
        table.notifyListeners(SWT.Selection, new Event());
        pressNow(findButton(preferenceShell(), "Remove")); //$NON-NLS-1$
    }

    /**
     * Fires the Selection event synchronously, for presses that open no dialog.
     */
    private static void pressNow(Widget widget) {
        if (widget == null) {
            throw new IllegalStateException("nothing to press"); //$NON-NLS-1$
        }
        widget.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Compares column 0 only; returns -1 when no row matches.
     */
    private static int rowOf(Table table, String path) {
        for (int i = 0; i < table.getItemCount(); i++) {
            if (path.equals(table.getItem(i).getText(0))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null type or read leaves that column unchecked. A missing table or row gives false.
     */
    private boolean tableHasRow(String path, String type, String read) {
        Table table = permissionTable();
        int row = table == null ? -1 : rowOf(table, path);
        if (row < 0) {
            return false;
        }
        waitingFor = "row " + path + " " + type + " " + read + ", got " + table.getItem(row).getText(1) + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                + table.getItem(row).getText(2);
        return (type == null || type.equals(table.getItem(row).getText(1))) && (read == null || read.equals(table.getItem(row).getText(2)));
    }

    /**
     * Clicks the cell, as a user does, types the text in the cell editor and presses Enter.
     */
    private void editText(Table table, int row, int column, String value) {
        // The table viewer opens its text editor on the clicked cell; DefaultSelection, the Enter
        // key, applies the value.
        activateCell(table, row, column);
        Text text = findControl(table, Text.class);
        if (text == null) {
            throw new IllegalStateException("no text editor in column " + column); //$NON-NLS-1$
        }
        text.setText(value);
        text.notifyListeners(SWT.DefaultSelection, new Event());
    }

    /**
     * Clicks the cell, picks the entry in the cell's combo, then clicks another row, as a user does.
     */
    private void editCombo(Table table, int row, int column, String value) {
        // After the entry is picked, FocusOut closes the combo editor, as clicking another row
        // does.
        activateCell(table, row, column);
        CCombo combo = findControl(table, CCombo.class);
        if (combo == null) {
            throw new IllegalStateException("no combo editor in column " + column); //$NON-NLS-1$
        }
        combo.select(combo.indexOf(value));
        combo.notifyListeners(SWT.Selection, new Event());
        combo.notifyListeners(SWT.FocusOut, new Event());
    }

    /**
     * A mouse click on the cell: the table viewer opens the cell's editor.
     */
    private void activateCell(Table table, int row, int column) {
        // Mouse down and up at the cell's centre; for example, bounds x=100 and width=80 give
        // x=140.
        table.setSelection(row);
        table.notifyListeners(SWT.Selection, new Event());
        org.eclipse.swt.graphics.Rectangle bounds = table.getItem(row).getBounds(column);
        Event down = new Event();
        down.button = 1;
        down.x = bounds.x + bounds.width / 2;
        down.y = bounds.y + bounds.height / 2;
        table.notifyListeners(SWT.MouseDown, down);
        Event up = new Event();
        up.button = 1;
        up.x = down.x;
        up.y = down.y;
        table.notifyListeners(SWT.MouseUp, up);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // the OS file chooser of the context actions (GTK): select the file and activate the default button

    private long chooserAnswered;

    /**
     * Selects the path in the open chooser, then activates its default button until it closes: true once it is closed.
     * The page waits for the dialog meanwhile, so it is not touched.
     */
    private boolean chooseInFileDialog(String path) {
        // chooserAnswered is 0 until a URI has been set, then holds the time it was set. Once the
        // chooser is gone, a non-zero value means this call closed it; the field is then reset and
        // the step passes.
        waitingFor = "the OS file chooser to close"; //$NON-NLS-1$
        long chooser = fileChooser();
        if (chooser == 0) {
            boolean closed = chooserAnswered != 0;
            if (closed) {
                chooserAnswered = 0;
            }
            return closed;
        }
        long now = System.currentTimeMillis();
        if (chooserAnswered == 0) {
            String uri = new File(path).toURI().toString().replaceFirst("^file:/+", "file:///"); //$NON-NLS-1$ //$NON-NLS-2$
            // The URI is passed as a null-terminated multibyte string.
            GTK3.gtk_file_chooser_set_uri(chooser, Converter.wcsToMbcs(uri, true));
            chooserAnswered = now;
        } else if (now - chooserAnswered > 700) {
            // the chooser selects the file once it has read the folder: the default button then opens it
            GTK3.gtk_window_activate_default(chooser);
        }
        // Returns false while the chooser is still open; the check polls again.
        return false;
    }

    /**
     * Cancels an open chooser.
     */
    private static void cancelFileChooser() {
        // Does nothing when no chooser is open.
        long chooser = fileChooser();
        if (chooser != 0) {
            // GTK_RESPONSE_CANCEL
            OS.g_signal_emit_by_name(chooser, Converter.wcsToMbcs("response", true), -6); //$NON-NLS-1$
        }
    }

    /**
     * Walks all GTK toplevels and keeps the last visible GtkFileChooserDialog. Throws on other SWT
     * platforms.
     */
    private static long fileChooser() {
        if (!"gtk".equals(SWT.getPlatform())) { //$NON-NLS-1$
            throw new IllegalStateException("the file chooser is driven on GTK only"); //$NON-NLS-1$
        }
        long chooser = 0;
        long list = GTK.gtk_window_list_toplevels();
        for (long l = list; l != 0; l = OS.g_list_next(l)) {
            long window = OS.g_list_data(l);
            if ("GtkFileChooserDialog".equals(typeName(window)) && GTK.gtk_widget_get_visible(window)) { //$NON-NLS-1$
                chooser = window;
            }
        }
        // g_list_free releases only the list nodes, not the windows they point to.
        OS.g_list_free(list);
        return chooser;
    }

    /**
     * Copies the C string of the GObject type name into a Java string.
     */
    private static String typeName(long instance) {
        long name = OS.G_OBJECT_TYPE_NAME(instance);
        int length = org.eclipse.swt.internal.C.strlen(name);
        byte[] bytes = new byte[length];
        org.eclipse.swt.internal.C.memmove(bytes, name, length);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // the studio side: the service, the embedded widget and its context provider

    private static IAiAssistantService service() {
        // Throws when no assistant service is registered, which fails the step.
        return IAiAssistantService.get().orElseThrow(() -> new IllegalStateException("no assistant service")); //$NON-NLS-1$
    }

    /**
     * Builds the host shell that another plug-in would provide, embeds the chat in it with
     * HostContextProvider, then opens it.
     */
    private void embedWidget() {
        hostShell = new Shell(display, SWT.SHELL_TRIM);
        hostShell.setText("E2E host plug-in"); //$NON-NLS-1$
        hostShell.setLayout(new FillLayout());
        hostShell.setSize(520, 760);
        hostWidget = service().createQlikAnswerWidget(hostShell, false, IAiAssistantService.SuggestionGroup.JOB, AGENT_ID, null,
                new HostContextProvider());
        hostShell.open();
    }

    /**
     * The context the host plug-in offers: items and variables to search.
     */
    private final class HostContextProvider implements IContextProvider {

        /**
         * One item provider and one variable provider; there are no action providers.
         */
        private final List<IContextItemProvider> items = List.of(new HostProvider("E2E items", "items", false)); //$NON-NLS-1$ //$NON-NLS-2$

        private final List<IContextItemProvider> variables = List.of(new HostProvider("E2E variables", "variables", true)); //$NON-NLS-1$ //$NON-NLS-2$

        @Override
        public List<IContextItemProvider> getItemProviders() {
            return items;
        }

        @Override
        public List<IContextItemProvider> getVariableProviders() {
            return variables;
        }

        @Override
        public List<IContextActionProvider> getActionProviders() {
            return Collections.emptyList();
        }

        @Override
        public void onDispose() {
            providerCalls.add("dispose"); //$NON-NLS-1$
        }
    }

    /**
     * Serves either repository items or variables, chosen by the variables flag; kind also serves
     * as its single key and as the suffix of its open and close events.
     */
    private final class HostProvider extends IAiAssistantService.AbsContextItemProvider {

        private final String kind;

        private final boolean variables;

        HostProvider(String menuLabel, String kind, boolean variables) {
            super(menuLabel);
            this.kind = kind;
            this.variables = variables;
        }

        /**
         * The filter "slow" polls for up to 3 s in 50 ms sleeps, stopping as soon as the search is
         * aborted. Any other filter goes to the base class's search.
         */
        @Override
        public void searchContextItems(IContextRefresher refresher, String filter, int offset, int limit) {
            if ("slow".equals(filter)) { //$NON-NLS-1$
                // a search that takes its time, checking whether it was aborted meanwhile
                long until = System.currentTimeMillis() + 3000;
                while (System.currentTimeMillis() < until) {
                    if (refresher.isAborted()) {
                        providerCalls.add("aborted"); //$NON-NLS-1$
                        return;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        providerCalls.add("aborted"); //$NON-NLS-1$
                        return;
                    }
                }
                // Reached only if the 3 s passed without an abort; the result is then empty.
                providerCalls.add("not aborted"); //$NON-NLS-1$
                refresher.finish(List.of());
                return;
            }
            super.searchContextItems(refresher, filter, offset, limit);
        }

        /**
         * Variables become IContextVariable objects, and items become repository FocusedItems with
         * the label as id and title.
         */
        @Override
        protected IContextObject createContextObject(Object item) {
            String label = (String) item;
            if (variables) {
                return new IContextVariable() {

                    @Override
                    public String getVariableName() {
                        return label;
                    }

                    @Override
                    public String getVariableValue() {
                        // Only e2eVar has the value 4711, which the variable check expects in the
                        // answer; any other variable gets "0".
                        return "e2eVar".equals(label) ? "4711" : "0"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }

                    @Override
                    public String getIconPath() {
                        return null;
                    }
                };
            }
            // The prompt "Repository item: " plus the label is the text the context search check
            // looks for in the answer.
            return new FocusedItem(Map.of(IFocusedItem.Keys.id, label), IFocusedItem.Types.RepositoryItem, null, label,
                    "Repository item: " + label); //$NON-NLS-1$
        }

        @Override
        protected void handleOpeningView() {
            // Records "open items" or "open variables"; the first items check needs "open items".
            providerCalls.add("open " + kind); //$NON-NLS-1$
        }

        @Override
        protected void handleClosingView() {
            providerCalls.add("close " + kind); //$NON-NLS-1$
        }

        @Override
        protected List<Object> getKeys() {
            // A single key, so retrieveItems is asked for this one key.
            return List.of(kind);
        }

        @Override
        protected List<Object> retrieveItems(Object key) {
            // Variables give two entries. Items give "E2E item 01" to "E2E item 25", because %02d
            // pads the number; for example, 7 gives "E2E item 07".
            List<Object> items = new ArrayList<>();
            if (variables) {
                items.add("e2eVar"); //$NON-NLS-1$
                items.add("e2eOther"); //$NON-NLS-1$
            } else {
                for (int i = 1; i <= 25; i++) {
                    items.add(String.format("E2E item %02d", i)); //$NON-NLS-1$
                }
            }
            return items;
        }

        @Override
        protected String getItemLabel(Object item) {
            return (String) item;
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // files and threads

    private String path(String relative) {
        // An absolute path as a string, used both in tool arguments and in checks.
        return files.resolve(relative).toString();
    }

    private static String readArgs(String file, String purpose) {
        // JSON arguments of the read tool: BY_LINE mode from offset 0 with count 5, plus a
        // purpose.
        return "{\"filePath\":\"" + file + "\",\"mode\":\"BY_LINE\",\"offset\":0,\"count\":5,\"purpose\":\"" + purpose + "\"}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    private static String writeArgs(String file) {
        // JSON arguments of the write tool: LINE_REPLACE from 0 to 0 with the content "e2e
        // written".
        return "{\"filePath\":\"" + file + "\",\"mode\":\"LINE_REPLACE\",\"startPos\":0,\"endPos\":0,\"content\":\"e2e written\"," //$NON-NLS-1$ //$NON-NLS-2$
                + "\"purpose\":\"e2e write\"}"; //$NON-NLS-1$
    }

    private static String read(Path file) throws IOException {
        // A missing file reads as "", so checks on it fail instead of throwing.
        return Files.isRegularFile(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : ""; //$NON-NLS-1$
    }

    private static Path configurationFile(String relative) throws Exception {
        // Resolves against the configuration area's URL, where list.json of the permission rules
        // is read.
        return Paths.get(Platform.getConfigurationLocation().getURL().toURI()).resolve(relative);
    }

    private static Path workspaceFile(String relative) throws Exception {
        return Paths.get(Platform.getInstanceLocation().getURL().toURI()).resolve(relative);
    }

    private static Path historyRoot() throws Exception {
        // The project label defaults to LOCAL_PROJECT; the folder is per agent.
        return workspaceFile(".metadata/ai_assistant/chat/" + System.getProperty("studio.project.label", "LOCAL_PROJECT") + "/" + AGENT_ID); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    private static Path historyIndex() throws Exception {
        return historyRoot().resolve("index.json"); //$NON-NLS-1$
    }

    /**
     * The number of stored chats (their files beside the index).
     */
    private static int historyCount() throws Exception {
        // Counts the chat files under the history root, without index.json.
        return historyFiles().size();
    }

    private static List<Path> historyFiles() throws Exception {
        Path root = historyRoot();
        // No folder yet means no stored chats, which gives an empty list.
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        // The walk is recursive and closed by try-with-resources; every .json file except
        // index.json counts as a chat.
        try (var walk = Files.walk(root)) {
            return walk.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".json") && !p.getFileName().toString().equals("index.json")) //$NON-NLS-1$ //$NON-NLS-2$
                    .toList();
        }
    }

    private static Path historyFileContaining(String text) throws Exception {
        for (Path file : historyFiles()) {
            // Returns the first chat file whose text holds the given text, in walk order.
            if (read(file).contains(text)) {
                return file;
            }
        }
        return null;
    }

    private List<String> launchedUrls() throws IOException {
        // Throws instead of returning an empty list, so the links checks fail with the reason.
        if (launched == null) {
            throw new IllegalStateException("no desktop browser of the run: XDG_DATA_HOME/XDG_CONFIG_HOME are not under " + dir); //$NON-NLS-1$
        }
        return Files.isRegularFile(launched) ? Files.readAllLines(launched) : List.of();
    }

    /**
     * The threads whose stack passes through the method (e.g. a tool parked waiting for the user).
     */
    private static List<String> threadsIn(String method) {
        // Adds each thread's name at most once, however many of its frames match.
        List<String> names = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : entry.getValue()) {
                if (method.equals(frame.getMethodName())) {
                    names.add(entry.getKey().getName());
                    break;
                }
            }
        }
        return names;
    }

    private static String message(LogRecord record) {
        Object[] parameters = record.getParameters();
        // Null parameters add nothing; otherwise deepToString appends them after a space.
        return record.getMessage() + (parameters == null ? "" : " " + java.util.Arrays.deepToString(parameters)); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static int occurrences(String text, String part) {
        int count = 0;
        // Counts matches that do not overlap: "abab" holds "ab" twice, while "aaa" holds "aa" only
        // once.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + part.length())) {
            count++;
        }
        return count;
    }
}
