// Stand-in for the studio host: the smoke run of the stand-in workbench, used by CI to start the program once headless.
package org.talend.stubs.workbench;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IPluginContribution;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.views.IViewDescriptor;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Does what a user does once the window is up, as the user does it: presses the assistant's button on the main toolbar,
 * waits for the chat view and its page, types a question into the page and sends it, and waits for the answer. Then
 * it closes the workbench; the exit code is 0 when every step passed, 1 when one failed or the time ran out.
 * <p>
 * System properties: {@value #PROPERTY}=true turns it on; {@value #QUESTION} is the question,
 * {@value #TIMEOUT} the time allowed in seconds.
 */
public class SmokeRun implements Runnable {

    public static final String PROPERTY = "studio.smoke"; //$NON-NLS-1$

    public static final String QUESTION = "studio.smoke.question"; //$NON-NLS-1$

    public static final String TIMEOUT = "studio.smoke.timeout"; //$NON-NLS-1$

    /** The command of the assistant's toolbar button and the view it opens. */
    public static final String COMMAND_ID = "org.talend.studio.ai.assistant.command.openChatbotView"; //$NON-NLS-1$

    public static final String VIEW_ID = "org.talend.studio.ai.assistant.view.QlikAnswerView"; //$NON-NLS-1$

    private static final int POLL_MILLIS = 500;

    /**
     * Fills the page's question box and sends it with the page's send button, or with Enter when it has none. Returns
     * "sent", or what it is still waiting for.
     */
    private static final String SEND_SCRIPT = String.join("\n", //$NON-NLS-1$
            "if (document.readyState !== 'complete') return 'loading';", //$NON-NLS-1$
            "var box = document.querySelector('textarea, input[type=text], [contenteditable=true]');", //$NON-NLS-1$
            "if (!box || box.disabled || box.readOnly || box.offsetParent === null) return 'no enabled question box';", //$NON-NLS-1$
            "var q = %s;", //$NON-NLS-1$
            "box.focus();", //$NON-NLS-1$
            "if (box.isContentEditable) { box.textContent = q; } else { box.value = q; }", //$NON-NLS-1$
            "box.dispatchEvent(new Event('input', {bubbles: true}));", //$NON-NLS-1$
            "var send = Array.prototype.find.call(document.querySelectorAll('button, [role=button]'), function (b) {", //$NON-NLS-1$
            "  var t = (b.id + ' ' + b.className + ' ' + (b.title || '') + ' ' + (b.getAttribute('aria-label') || '') + ' ' + b.textContent);", //$NON-NLS-1$
            "  return /send|submit/i.test(t) && !b.disabled && b.offsetParent !== null; });", //$NON-NLS-1$
            "if (send) { send.click(); } else {", //$NON-NLS-1$
            "  ['keydown', 'keypress', 'keyup'].forEach(function (type) {", //$NON-NLS-1$
            "    box.dispatchEvent(new KeyboardEvent(type, {key: 'Enter', code: 'Enter', keyCode: 13, which: 13, bubbles: true})); }); }", //$NON-NLS-1$
            "return 'sent';"); //$NON-NLS-1$

    private enum Step {
        TOOLBAR_BUTTON, VIEW, PAGE, ANSWER
    }

    private final IWorkbench workbench;

    private final Display display;

    private final String question;

    private final long deadline;

    private Step step = Step.TOOLBAR_BUTTON;

    private String waitingFor = ""; //$NON-NLS-1$

    private Browser browser;

    private int exitCode = 1;

    public SmokeRun(IWorkbench workbench) {
        this.workbench = workbench;
        this.display = workbench.getDisplay();
        this.question = System.getProperty(QUESTION, "Which tools can you use?"); //$NON-NLS-1$
        this.deadline = System.currentTimeMillis() + Long.getLong(TIMEOUT, 180L) * 1000L;
    }

    public void start() {
        StringBuilder unresolved = new StringBuilder();
        for (Bundle bundle : FrameworkUtil.getBundle(SmokeRun.class).getBundleContext().getBundles()) {
            if (bundle.getState() == Bundle.INSTALLED) {
                unresolved.append(' ').append(bundle.getSymbolicName());
            }
        }
        report("started; bundles not resolved:" + (unresolved.length() == 0 ? " none" : unresolved)); //$NON-NLS-1$ //$NON-NLS-2$
        display.timerExec(POLL_MILLIS, this);
    }

    public int getExitCode() {
        return exitCode;
    }

    @Override
    public void run() {
        if (display.isDisposed()) {
            return;
        }
        try {
            if (advance()) {
                finish(0, "the answer is shown in the page"); //$NON-NLS-1$
                return;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            finish(1, "failed at " + step + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
        if (System.currentTimeMillis() > deadline) {
            finish(1, "timed out at " + step + ", waiting for: " + waitingFor); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
        display.timerExec(POLL_MILLIS, this);
    }

    /**
     * Does the next step when it can; returns true when the last one is done.
     */
    private boolean advance() {
        IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
        if (window == null || !window.getShell().isVisible()) {
            waitingFor = "the workbench window"; //$NON-NLS-1$
            return false;
        }
        Shell shell = window.getShell();
        switch (step) {
        case TOOLBAR_BUTTON:
            ToolItem button = findToolItem(shell, COMMAND_ID);
            if (button == null || !button.isEnabled()) {
                waitingFor = "an enabled toolbar button of " + COMMAND_ID; //$NON-NLS-1$
                return false;
            }
            report("window is up; pressing the toolbar button " + COMMAND_ID); //$NON-NLS-1$
            button.notifyListeners(SWT.Selection, new Event());
            step = Step.VIEW;
            return false;
        case VIEW:
            IWorkbenchPage page = window.getActivePage();
            IViewPart view = page == null ? null : page.findView(VIEW_ID);
            if (view == null) {
                waitingFor = "the view " + VIEW_ID; //$NON-NLS-1$
                return false;
            }
            // The workbench shows an error part in place of a view that failed: the part must be the contributor's.
            IViewDescriptor descriptor = workbench.getViewRegistry().find(VIEW_ID);
            Bundle viewBundle = FrameworkUtil.getBundle(view.getClass());
            if (!(descriptor instanceof IPluginContribution) || viewBundle == null
                    || !viewBundle.getSymbolicName().equals(((IPluginContribution) descriptor).getPluginId())) {
                throw new IllegalStateException("the view could not be created; the part shown is " + view.getClass().getName()); //$NON-NLS-1$
            }
            report("view is open: " + VIEW_ID); //$NON-NLS-1$
            step = Step.PAGE;
            return false;
        case PAGE:
            browser = findBrowser(shell);
            if (browser == null) {
                waitingFor = "a browser in the view"; //$NON-NLS-1$
                return false;
            }
            Object sent = browser.evaluate(String.format(SEND_SCRIPT, jsString(question)));
            if (!"sent".equals(sent)) { //$NON-NLS-1$
                waitingFor = "the page: " + sent; //$NON-NLS-1$
                return false;
            }
            report("question sent: " + question); //$NON-NLS-1$
            step = Step.ANSWER;
            return false;
        case ANSWER:
            // The page's header may show the conversation's title, which can be the question itself: it is left out.
            Object text = browser.evaluate("var h = document.querySelector('header'); var t = document.body ? document.body.innerText : '';" //$NON-NLS-1$
                    + " return h ? t.replace(h.innerText, '') : t;"); //$NON-NLS-1$
            waitingFor = "an answer that repeats the question; the page shows: " + text; //$NON-NLS-1$
            if (text instanceof String && occurrences((String) text, question) >= 2) {
                report("the page shows: " + text); //$NON-NLS-1$
                return true;
            }
            return false;
        default:
            return false;
        }
    }

    private void finish(int code, String message) {
        exitCode = code;
        report((code == 0 ? "OK: " : "FAILED: ") + message); //$NON-NLS-1$ //$NON-NLS-2$
        display.asyncExec(workbench::close);
    }

    private static void report(String message) {
        System.out.println("[smoke] " + message); //$NON-NLS-1$
        System.out.flush();
    }

    public static ToolItem findToolItem(Control control, String id) {
        if (control instanceof ToolBar) {
            for (ToolItem item : ((ToolBar) control).getItems()) {
                Object data = item.getData();
                if (data instanceof IContributionItem && id.equals(((IContributionItem) data).getId())) {
                    return item;
                }
            }
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                ToolItem found = findToolItem(child, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static Browser findBrowser(Control control) {
        if (control instanceof Browser && control.isVisible()) {
            return (Browser) control;
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                Browser found = findBrowser(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int occurrences(String text, String part) {
        int count = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + part.length())) {
            count++;
        }
        return count;
    }

    public static String jsString(String value) {
        StringBuilder sb = new StringBuilder("'"); //$NON-NLS-1$
        for (char c : value.toCharArray()) {
            if (c == '\'' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c)); //$NON-NLS-1$
            } else {
                sb.append(c);
            }
        }
        return sb.append('\'').toString();
    }
}
