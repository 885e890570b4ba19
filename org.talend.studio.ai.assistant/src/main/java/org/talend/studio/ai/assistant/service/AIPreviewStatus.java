/*
 * Maps integer status codes to preview states; fromValue scans the constants for a matching code,
 * and any code that is not listed falls back to UNKNOWN.
 */
package org.talend.studio.ai.assistant.service;

public enum AIPreviewStatus {
    ENABLED(0),
    DISABLED(1),
    ENDED(2),
    // in case unknown is returned
    UNKNOWN(-1);

    private int value;

    private AIPreviewStatus(int value) {
        this.value = value;
    }

    public static AIPreviewStatus fromValue(int value) {
        for (AIPreviewStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }

        return UNKNOWN;
    }
}
