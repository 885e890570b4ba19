// Stand-in for the studio host: the studio's usage-tracking (telemetry) service; here it sends nothing.
package org.talend.core.pendo;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.talend.core.pendo.properties.PendoStudioAiProperties;

/**
 * Sends usage-tracking events. The stand-in host sends no telemetry: an event is only written to the log (fine
 * level).
 */
public final class PendoDataTrackFactory {

    private static final PendoDataTrackFactory INSTANCE = new PendoDataTrackFactory();

    private static final Logger LOGGER = Logger.getLogger(PendoDataTrackFactory.class.getName());

    private PendoDataTrackFactory() {
    }

    public static PendoDataTrackFactory getInstance() {
        return INSTANCE;
    }

    public void sendGenericTrack(TrackEvent event, PendoStudioAiProperties properties) {
        LOGGER.log(Level.FINE, "Track event {0} not sent: {1}", new Object[] { event, properties }); //$NON-NLS-1$
    }
}
