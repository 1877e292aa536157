/*
 * Sends V1-format events to the security events route as one Elasticsearch bulk request, reusing
 * the parent's index name and per-item failure logging. Each call drains at most one batch from
 * the front of the host's V1 event iterator. When the host's event buffer is full, a synthetic
 * buffer-full event is put at the head of that batch. Unlike the parent, it passes the caller's
 * token to the transporter.
 */
package obnonex.events.dispatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import obnonex.HostEvents;
import obnonex.connectivity.EventsTransporter;
import obnonex.connectivity.aws.JsonWebToken;
import obnonex.controller.ControllerModeChecker;
import obnonex.controller.messages.ElasticsearchBulkRequestMessage;
import obnonex.controller.messages.ElasticsearchBulkResponseMessage;
import obnonex.events.EventInFormatV1;
import obnonex.safezone.Logger;

class EventsInFormatV1BulkDispatcher extends EventsInLegacyFormatBulkDispatcherToElasticsearch {

    private final ControllerModeChecker controllerModeChecker;
    private final String agentId;

    EventsInFormatV1BulkDispatcher(Logger logger, ControllerModeChecker controllerModeChecker, String indexName, EventsTransporter transporter, String agentId) {
        super(logger, controllerModeChecker.getSecurityEventsRoute(), indexName, transporter);
        this.controllerModeChecker = controllerModeChecker;
        this.agentId = agentId;
        logger.debug("Selected events delivery format: V1 in bulk to Elasticsearch");
    }

    @Override
    public void sendSecurityEvents(String applicationId, HostEvents securityEvents, JsonWebToken jwt) throws IOException {
        // A size of 0 returns before anything is built, so even the buffer-full event is not sent.
        if (eventsBatchSize < 1) {
            return;
        }
        List<EventInFormatV1> wrappedEvent = new ArrayList<EventInFormatV1>(eventsBatchSize);

        // If the buffer is full, add this event first
        if (securityEvents.getEventsBufferUsage().isFull()) {
            // This event counts toward the batch, so with a size of 1000 only 999 buffered events
            // go out. It sits at index 0, so logDeliveryFailures compares it with the first
            // response item.
            wrappedEvent.add(EventInFormatV1.bufferIsFullEvent(System.currentTimeMillis(), agentId,  securityEvents.getEventsBufferUsage()));
        }

        Iterator<EventInFormatV1> securityEventsIter = securityEvents.getSecurityEventsV1Iterator();
        while (securityEventsIter.hasNext() && wrappedEvent.size() < eventsBatchSize) {
            wrappedEvent.add(securityEventsIter.next());
        }

        if (!wrappedEvent.isEmpty()) {
            ElasticsearchBulkRequestMessage ERequest = new ElasticsearchBulkRequestMessage(indexName, wrappedEvent);
            ElasticsearchBulkResponseMessage bulkResponse = transporter.post(controllerModeChecker.getSecurityEventsRoute(), ERequest, new ElasticsearchBulkResponseMessage(), jwt);

            logDeliveryFailures(bulkResponse, wrappedEvent);
            // The batch is removed even when items failed; failures are only logged.
            securityEvents.removeSecurityV1Events(wrappedEvent);
        }
    }
}
