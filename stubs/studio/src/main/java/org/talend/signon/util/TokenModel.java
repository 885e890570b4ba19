// Stand-in for the studio host: the studio's token of a signed-on cloud connection.
package org.talend.signon.util;

/**
 * An access token and the time it expires.
 */
public class TokenModel {

    /**
     * A token that expires within this delay is about to expire.
     */
    private static final long EXPIRY_MARGIN_MILLIS = 5 * 60 * 1000L;

    private final String accessToken;

    private final long expiresAtMillis;

    /**
     * @param expiresAtMillis the time the token expires, in milliseconds since the epoch
     */
    public TokenModel(String accessToken, long expiresAtMillis) {
        this.accessToken = accessToken;
        this.expiresAtMillis = expiresAtMillis;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Whether the token expires within five minutes (or has expired).
     */
    public boolean isTokenWillExpireSoon() {
        return System.currentTimeMillis() + EXPIRY_MARGIN_MILLIS >= expiresAtMillis;
    }
}
