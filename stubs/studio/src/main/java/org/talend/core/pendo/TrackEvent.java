// Stand-in for the studio host: the studio's usage-tracking events (telemetry).
package org.talend.core.pendo;

/**
 * Events of the usage tracking.
 */
public enum TrackEvent {

    STUDIO_AI_PROMPT_SUBMITTED,
    STUDIO_AI_RESPONSE_COMPLETED,
    STUDIO_AI_REQUEST_ABORTED,
    STUDIO_AI_USER_ACTION,
    STUDIO_AI_FEEDBACK
}
