// Stand-in for the studio host: the studio's error of the repository's persistence.
package org.talend.commons.exception;

/**
 * Thrown when the repository cannot read or save its objects.
 */
public class PersistenceException extends Exception {

    private static final long serialVersionUID = 1L;

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(Throwable cause) {
        super(cause);
    }
}
