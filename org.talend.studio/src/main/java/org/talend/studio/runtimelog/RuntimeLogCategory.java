/*
 * Categories of runtime log entries, matched by their lower-case names.
 */
package org.talend.studio.runtimelog;

public enum RuntimeLogCategory {
    COMPONENTPARAMETERS,
    SCHEMA;
}
