// Stand-in for the studio host: the sign-on service of a host without cloud (a remote sign-in that cannot happen here).
package org.talend.core.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import org.talend.core.model.general.ConnectionBean;
import org.talend.repository.ui.login.LoginHelper;
import org.talend.signon.util.TokenModel;
import org.talend.signon.util.listener.LoginEventListener;

/**
 * The sign-on service of the stand-in host, which has no cloud: a sign-on fails, no endpoint is known, no token is
 * given or renewed. The PKCE verifier and challenge are computed as usual.
 */
final class LocalCloudSignOnService implements ICloudSignOnService {

    static final LocalCloudSignOnService INSTANCE = new LocalCloudSignOnService();

    private static final String NO_CLOUD = "Cloud sign-on is not available in this host"; //$NON-NLS-1$

    private final SecureRandom random = new SecureRandom();

    private LocalCloudSignOnService() {
    }

    @Override
    public ConnectionBean getConnectionBean() {
        return LoginHelper.getInstance().getCurrentSelectedConnBean();
    }

    @Override
    public void signOnQCSLLMGateway(String user, String password, LoginEventListener listener) {
        listener.loginStart();
        listener.loginFailed(new IllegalStateException(NO_CLOUD));
    }

    @Override
    public Map<String, String> getQCSLLMGatewayEndpoints(String user, String password) {
        return Map.of();
    }

    @Override
    public TokenModel getToken(String authCode, String codeVerifier, String tokenEndpoint, int retries) {
        throw new IllegalStateException(NO_CLOUD);
    }

    @Override
    public String generateCodeVerifier() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    @Override
    public String getCodeChallenge(String codeVerifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII)); //$NON-NLS-1$
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean refreshToken(TokenModel token) {
        return false;
    }
}
