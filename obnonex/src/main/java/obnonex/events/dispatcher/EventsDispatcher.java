/*
 * Picks the delivery strategy for buffered security events and holds what all strategies share:
 * the transporter and the batch size. getDispatcher maps the controller mode to a subclass. The
 * legacy unversioned API gets the legacy Elasticsearch bulk sender. Otherwise a mode with an org
 * id gets the pure JSON V1 sender, and any other mode gets the V1 Elasticsearch bulk sender.
 */
package obnonex.events.dispatcher;

import java.io.IOException;

import obnonex.HostEvents;
import obnonex.connectivity.EventsTransporter;
import obnonex.connectivity.aws.JsonWebToken;
import obnonex.controller.ControllerApi;
import obnonex.controller.ControllerMode;
import obnonex.safezone.Logger;

public abstract class EventsDispatcher {

    private static final int MAX_BATCH_SIZE = 100000;
    public static final int DEFAULT_BATCH_SIZE = 1000;

    public static final EventsDispatcher getDispatcher(Logger logger, ControllerMode mode, String indexName,
            EventsTransporter transporter, String agentId) {
        return ControllerApi.LEGACY_UNVERSIONED.equals(mode.getControllerApi()) ?
               new EventsInLegacyFormatBulkDispatcherToElasticsearch(logger, mode.getSecurityEventsRoute(), indexName, transporter) :
               (
                   mode.hasOrgId() ?
                   new EventsInFormatV1BulkDispatcherPureJson(logger, mode, transporter) :
                   new EventsInFormatV1BulkDispatcher(logger, mode, indexName, transporter, agentId)
               );
    }
    
    protected int eventsBatchSize = DEFAULT_BATCH_SIZE;

    protected final EventsTransporter transporter;

    EventsDispatcher(EventsTransporter transporter) {
        this.transporter = transporter;
    }

    // Negative sizes fall back to the default; large sizes are capped
    public void setEventsBatchSize(long batchSize) {
        // For example, -5 gives 1000 and 250000 gives 100000. A size of 0 is kept, and each of the
        // three senders then posts nothing.
        this.eventsBatchSize = batchSize < 0 ? DEFAULT_BATCH_SIZE :
                                               (int) Math.min(batchSize, MAX_BATCH_SIZE);
    }

    public abstract void sendSecurityEvents(String applicationId, HostEvents securityEvents, JsonWebToken jwt) throws IOException;

}
