// Stand-in for the studio host: the studio's central handler of errors and log messages.
package org.talend.commons.exception;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports errors and messages of the plug-ins to the host's log.
 */
public final class ExceptionHandler {

    private static final Logger LOGGER = Logger.getLogger(ExceptionHandler.class.getName());

    private ExceptionHandler() {
    }

    /**
     * Logs the throwable with its stack trace as an error.
     */
    public static void process(Throwable ex) {
        LOGGER.log(Level.SEVERE, String.valueOf(ex), ex);
    }

    /**
     * Logs the message as information.
     */
    public static void log(String message) {
        LOGGER.log(Level.INFO, message);
    }
}
