// Stand-in for the studio host: the studio's connection of the login (to a local or remote repository).
package org.talend.core.model.general;

import org.talend.signon.util.TokenModel;

/**
 * A connection the user logs on with, and the LLM gateway token obtained for it.
 */
public class ConnectionBean {

    private final String name;

    private final String user;

    private final String password;

    private final String url;

    private TokenModel qcsLLMGatewayToken;

    /**
     * @param url the URL of the remote repository, empty for a local connection
     */
    public ConnectionBean(String name, String user, String password, String url) {
        this.name = name;
        this.user = user;
        this.password = password;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The LLM gateway token of the connection, null until the user signs on.
     */
    public TokenModel getQcsLLMGatewayToken() {
        return qcsLLMGatewayToken;
    }

    public void setQcsLLMGatewayToken(TokenModel qcsLLMGatewayToken) {
        this.qcsLLMGatewayToken = qcsLLMGatewayToken;
    }
}
