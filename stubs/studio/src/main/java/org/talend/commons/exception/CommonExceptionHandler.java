// Stand-in for the studio host: the studio's handler of errors and messages for code without UI.
package org.talend.commons.exception;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports errors and messages to the host's log.
 */
public final class CommonExceptionHandler {

    private static final Logger LOGGER = Logger.getLogger(CommonExceptionHandler.class.getName());

    private CommonExceptionHandler() {
    }

    /**
     * Logs the throwable with its stack trace as an error.
     */
    public static void process(Throwable ex) {
        LOGGER.log(Level.SEVERE, String.valueOf(ex), ex);
    }

    /**
     * Logs the message as an error.
     */
    public static void error(String message) {
        LOGGER.log(Level.SEVERE, message);
    }

    /**
     * Logs the message as information.
     */
    public static void log(String message) {
        LOGGER.log(Level.INFO, message);
    }
}
