// Stand-in for the studio host: the studio's cloud sign-on service (a remote sign-in; here it cannot sign in).
package org.talend.core.service;

import java.util.Map;

import org.talend.core.model.general.ConnectionBean;
import org.talend.signon.util.TokenModel;
import org.talend.signon.util.listener.LoginEventListener;

/**
 * Signs the user on to the cloud and gets the LLM gateway's tokens. The stand-in host has no cloud to sign on to: its
 * service lets the code run and gets no token.
 */
public interface ICloudSignOnService {

    /**
     * The host's sign-on service.
     */
    static ICloudSignOnService get() {
        return LocalCloudSignOnService.INSTANCE;
    }

    /**
     * The connection the user logged on with.
     */
    ConnectionBean getConnectionBean();

    /**
     * Starts the sign-on to the LLM gateway; the listener is told how it goes.
     */
    void signOnQCSLLMGateway(String user, String password, LoginEventListener listener);

    /**
     * The endpoints of the LLM gateway's sign-on by name (e.g. "token_endpoint").
     */
    Map<String, String> getQCSLLMGatewayEndpoints(String user, String password);

    /**
     * Exchanges the authorization code of a sign-on for a token.
     */
    TokenModel getToken(String authCode, String codeVerifier, String tokenEndpoint, int retries);

    /**
     * A new PKCE code verifier.
     */
    String generateCodeVerifier();

    /**
     * The PKCE code challenge of the verifier.
     */
    String getCodeChallenge(String codeVerifier);

    /**
     * Renews the token; whether it was renewed.
     */
    boolean refreshToken(TokenModel token);
}
