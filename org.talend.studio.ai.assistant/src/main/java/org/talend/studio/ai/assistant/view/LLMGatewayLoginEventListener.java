/*
 * Completes a code-verifier based browser sign-on for the LLM gateway and broadcasts the outcome
 * to every live QlikAnswerWidget. getCodeChallenge must run first: it creates and keeps the
 * verifier whose challenge goes to the sign-on page. loginStop then exchanges the auth code with
 * that verifier at the token endpoint and stores the token on this connection and on the matching
 * stored connection. It clears the verifier and, on the UI thread, notifies widgets and raises the
 * workbench window. Widgets sit in a static set that all instances and the static fire methods
 * share; each widget leaves the set when it is disposed.
 */
package org.talend.studio.ai.assistant.view;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.lang3.Strings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.core.model.general.ConnectionBean;
import org.talend.core.service.ICloudSignOnService;
import org.talend.repository.ui.login.LoginHelper;
import org.talend.signon.util.TokenModel;
import org.talend.signon.util.listener.LoginEventListener;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;
import org.talend.studio.ai.assistant.i18n.Messages;

public class LLMGatewayLoginEventListener implements LoginEventListener {

    private ConnectionBean connBean;

    private String codeVerifier;

    /**
     * Being a set, it ignores a second registration of the same widget, and copy-on-write
     * iteration lets dispose listeners remove entries while a fire method loops.
     */
    private static final Set<QlikAnswerWidget> REGISTERED_WIDGET = new CopyOnWriteArraySet<>();

    public LLMGatewayLoginEventListener(ConnectionBean currentSelectedConnBean, QlikAnswerWidget widget) {
        this.connBean = currentSelectedConnBean;
        LLMGatewayLoginEventListener.REGISTERED_WIDGET.add(widget);
        widget.addDisposeListener(p -> LLMGatewayLoginEventListener.REGISTERED_WIDGET.remove(widget));
    }

    @Override
    public void loginStart() {
        // need nothing to do
    }

    @Override
    public void loginStop(String authCode, String dataCenter) {
        try {
            Map<String, String> qcsEndpoints = ICloudSignOnService.get().getQCSLLMGatewayEndpoints(
                    connBean.getUser() == null ? null : connBean.getUser(), connBean.getPassword());
            String tokenEndpoint = qcsEndpoints.get("token_endpoint"); // $NON-NLS-1$
            // The verifier must be the one whose challenge was produced by getCodeChallenge on
            // this same listener.
            TokenModel token = ICloudSignOnService.get().getToken(authCode, this.codeVerifier, tokenEndpoint, 2);
            connBean.setQcsLLMGatewayToken(token);
            saveConnections();
            // Cleared only on success so the next getCodeChallenge generates a fresh verifier; an
            // exception above skips this line and keeps the old one.
            codeVerifier = null;
            // syncExec blocks this thread until the widgets have been updated on the UI thread.
            Display.getDefault().syncExec(() -> {
                fireLoginSuccessfulEvent();
                // force active window(studio) when login success
                IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
                if (windows.length > 0) {
                    Shell shell = windows[0].getShell();
                    if (shell != null && !shell.isDisposed()) {
                        shell.forceActive();
                    }
                }
            });
        } catch (Exception e) {
            // Failures here are logged and reported in an error dialog.
            ExceptionHandler.process(e);
            loginFailed(e);
        }
    }

    private void saveConnections() {
        List<ConnectionBean> allConnections = LoginHelper.getInstance().getStoredConnections();
        for (ConnectionBean conn : allConnections) {
            // Connections match on name, user and URL, compared case-sensitively and null-safely;
            // only the first match is updated and saved, and with no match nothing is persisted.
            if (Strings.CS.equals(conn.getName(), connBean.getName()) && Strings.CS.equals(conn.getUser(), connBean.getUser())
                    && Strings.CS.equals(conn.getUrl(), connBean.getUrl())) {
                conn.setQcsLLMGatewayToken(connBean.getQcsLLMGatewayToken());
                LoginHelper.getInstance().saveConnections();
                break;
            }
        }
    }

    @Override
    public void loginFailed(Exception ex) {
        Display.getDefault()
                .syncExec(() -> MessageDialog.openError(Display.getDefault().getActiveShell(),
                        Messages.getString("LLMGatewayLoginEventListener.loginFailedTitle"), //$NON-NLS-1$
                        Messages.getString("LLMGatewayLoginEventListener.loginFailedMsg"))); //$NON-NLS-1$
    }

    /**
     * Returns null when the sign-on service is absent or generation throws (after logging). An
     * existing verifier is reused, so repeated calls give the same challenge until loginStop
     * clears it.
     */
    public String getCodeChallenge() {
        String codeChallenge = null;
        if (ICloudSignOnService.get() != null) {
            try {
                if (this.codeVerifier == null) {
                    this.codeVerifier = ICloudSignOnService.get().generateCodeVerifier();
                }
                codeChallenge = ICloudSignOnService.get().getCodeChallenge(this.codeVerifier);
            } catch (Exception e) {
                ExceptionHandler.process(e);
            }
        }
        return codeChallenge;
    }

    /**
     * Marks the token as valid on each live widget, then re-checks its system message and
     * refreshes its page.
     */
    public static void fireLoginSuccessfulEvent() {
        for (QlikAnswerWidget widget : LLMGatewayLoginEventListener.REGISTERED_WIDGET) {
            if (widget.isDisposed()) {
                continue;
            }
            widget.setQCSTokenStatus(true);
            widget.checkSystemMessage();
            widget.refreshPage();
        }
    }

    /**
     * Each live widget shows the disconnected message; the exception is logged only with debug
     * logging on, once per widget.
     */
    public static void fireLoginFailedEvent(Throwable ex) {
        for (QlikAnswerWidget widget : LLMGatewayLoginEventListener.REGISTERED_WIDGET) {
            if (widget.isDisposed()) {
                continue;
            }
            widget.showMessage(2, Messages.getString("QlikAnswer.main.disconnected_title"), //$NON-NLS-1$
                    Messages.getString("QlikAnswer.main.disconnected_text")); //$NON-NLS-1$
            if (ExtensionUtils.debugLog) {
                ExceptionHandler.process(ex);
            }
        }
    }

    /**
     * Same as the Throwable variant, but with the caller's text and no logging.
     */
    public static void fireLoginFailedEvent(String message) {
        for (QlikAnswerWidget widget : LLMGatewayLoginEventListener.REGISTERED_WIDGET) {
            if (widget.isDisposed()) {
                continue;
            }
            widget.showMessage(2, Messages.getString("QlikAnswer.main.disconnected_title"), message); //$NON-NLS-1$
        }
    }

}
