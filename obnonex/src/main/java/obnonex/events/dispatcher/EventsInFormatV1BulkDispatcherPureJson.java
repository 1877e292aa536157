/*
 * Sends a batch of V1 events as one JSON message to the security events route; this is the
 * strategy chosen for modes that carry an org id. Up to eventsBatchSize events are taken from the
 * front of the host's V1 iterator. They are removed from the host only when the response reports
 * OK. On any other response they stay queued, so the next call sends the same leading events
 * again.
 */
package obnonex.events.dispatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import obnonex.HostEvents;
import obnonex.connectivity.EventsTransporter;
import obnonex.connectivity.HttpDestinationImpl;
import obnonex.connectivity.aws.JsonWebToken;
import obnonex.controller.ControllerModeChecker;
import obnonex.controller.messages.EventsInFormatV1BulkPureJsonRequestMessage;
import obnonex.controller.messages.EventsInFormatV1BulkPureJsonResponseMessage;
import obnonex.events.EventInFormatV1;
import obnonex.safezone.Logger;

class EventsInFormatV1BulkDispatcherPureJson extends EventsDispatcher {

    private final Logger logger;
    private final ControllerModeChecker controllerModeChecker;

    EventsInFormatV1BulkDispatcherPureJson(Logger logger, ControllerModeChecker controllerModeChecker, EventsTransporter transporter) {
        super(transporter);
        this.logger = logger;
        this.controllerModeChecker = controllerModeChecker;
        logger.debug("Selected events delivery format: V1 in JSON encoded message");
    }

    @Override
    public void sendSecurityEvents(String applicationId, HostEvents securityEvents, JsonWebToken jwt) throws IOException {
        // Unlike the V1 bulk sender there is no early return; a size of 0 leaves the list empty
        // and nothing is posted.
        List<EventInFormatV1> wrappedEvent = new ArrayList<EventInFormatV1>(eventsBatchSize);

        Iterator<EventInFormatV1> securityEventsIter = securityEvents.getSecurityEventsV1Iterator();
        while (securityEventsIter.hasNext() && wrappedEvent.size() < eventsBatchSize) {
            wrappedEvent.add(securityEventsIter.next());
        }

        if (!wrappedEvent.isEmpty()) {
            EventsInFormatV1BulkPureJsonResponseMessage bulkResponse = transporter.post(controllerModeChecker.getSecurityEventsRoute(),
                new EventsInFormatV1BulkPureJsonRequestMessage(wrappedEvent), new EventsInFormatV1BulkPureJsonResponseMessage(), jwt);

            if (bulkResponse.isOK()) {
                securityEvents.removeSecurityV1Events(wrappedEvent);
            }
            else {
                logDeliveryFailures();
            }
        }
    }

    /**
     * Logs one line for the whole batch, since only isOK is consulted on this response.
     */
    protected void logDeliveryFailures() {
        logger.severe("Security event delivery to " + HttpDestinationImpl.CLOUD_API + " failed.");
    }
}
