// Stand-in for the studio host: the studio's error of the repository's login.
package org.talend.commons.exception;

/**
 * Thrown when the repository work cannot go on because the user is not logged on.
 */
public class LoginException extends Exception {

    private static final long serialVersionUID = 1L;

    public LoginException(String message) {
        super(message);
    }
}
