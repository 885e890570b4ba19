/*
 * Holds a fixed set of error message texts, each paired with an optional friendlier text and a
 * delay flag set once in the constructor. Three static methods return the subsets used for a
 * script run, a command-line upgrade and a P2 install.
 */
package org.talend.jobbuilder.model;

import java.util.Arrays;
import java.util.List;

public enum ERuntimeError {
    /**
     * Only LICENSE1 supplies a friendly message; every other constant passes null. LICENSE1 and
     * CODEGEN are the only ones with delay false.
     */
    FATAL("Error: A fatal exception has occurred", null, true), LAUNCHER("Error: Could not find or load main class org.eclipse.equinox.launcher.Main", null, true), LICENSE1(
            "Fetch License From Administrator!", "Please set up a valid license for commandline first!", false), LICENSE2("java.lang.Exception: License is not found, or expired",
                    null, true), APPLICATION(
                            "java.lang.IllegalStateException: Unable to acquire application service. "
                                    + "Ensure that the org.eclipse.core.runtime bundle is resolved and started (see config.ini).", null, true), P2INSTALL(
                                            "Installation failed.", null, true), CODEGEN("CI_MSG:EXIT", null, false);

    private String originalError;

    private String friendlyError;

    private boolean delay;

    private ERuntimeError(String error, String friendlyError, boolean delay) {
        this.originalError = error;
        this.friendlyError = friendlyError;
        this.delay = delay;
    }

    /**
     * Each call builds a new fixed-size list from Arrays.asList, so add or remove throws
     * UnsupportedOperationException. This set has CODEGEN but not P2INSTALL.
     */
    public static List<ERuntimeError> getErrorsForScriptRun() {
        return Arrays.asList(FATAL, LAUNCHER, APPLICATION, LICENSE1, LICENSE2, CODEGEN);
    }

    public static List<ERuntimeError> getErrorsForUpgradeCmdline() {
        return Arrays.asList(FATAL, LAUNCHER, APPLICATION, LICENSE1, LICENSE2, P2INSTALL);
    }

    /**
     * Unlike the other two sets, this one leaves out both license entries.
     */
    public static List<ERuntimeError> getErrorsForP2Install() {
        return Arrays.asList(FATAL, LAUNCHER, APPLICATION, P2INSTALL);
    }

    public String getOriginalError() {
        return this.originalError;
    }

    /**
     * Returns null for every constant except LICENSE1.
     */
    public String getFriendlyError() {
        return this.friendlyError;
    }

    public boolean isDelay() {
        return this.delay;
    }
}
