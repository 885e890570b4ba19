// Stand-in for the studio host: the studio's listener of a cloud sign-on.
package org.talend.signon.util.listener;

/**
 * Told how a sign-on goes.
 */
public interface LoginEventListener {

    void loginStart();

    /**
     * The sign-on ended with an authorization code.
     */
    void loginStop(String authCode, String dataCenter);

    void loginFailed(Exception ex);
}
