/*
 * Posts legacy-format security events to an Elasticsearch-style bulk route and reports per-item
 * failures. It is also the base that the V1 bulk sender extends for its route, index name and
 * failure logging. Each call takes up to eventsBatchSize events from the front of the host's
 * legacy iterator and wraps them with the index name and application id. It posts them without a
 * token, then removes them from the host whatever the outcome.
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
import obnonex.controller.messages.ElasticsearchBulkRequestMessage;
import obnonex.controller.messages.ElasticsearchBulkResponseIndex;
import obnonex.controller.messages.ElasticsearchBulkResponseMessage;
import obnonex.events.Event;
import obnonex.events.EventInLegacyFormat;
import obnonex.safezone.Logger;

class EventsInLegacyFormatBulkDispatcherToElasticsearch extends EventsDispatcher {

    private final Logger logger;
    protected final String route;
    protected final String indexName;

    EventsInLegacyFormatBulkDispatcherToElasticsearch(Logger logger, String route, String indexName, EventsTransporter transporter) {
        super(transporter);
        this.logger = logger;
        this.route = route;
        this.indexName = indexName;
        logger.debug("Selected events delivery format: bulk to Elasticsearch");
    }

    @Override
    public void sendSecurityEvents(String applicationId, HostEvents securityEvents, JsonWebToken jwt) throws IOException {
    	List<EventInLegacyFormat> wrappedEvent = new ArrayList<EventInLegacyFormat>(eventsBatchSize);

        Iterator<EventInLegacyFormat> securityEventsIter = securityEvents.getSecurityEventsIterator();
        while (securityEventsIter.hasNext() && wrappedEvent.size() < eventsBatchSize) {
        	wrappedEvent.add(securityEventsIter.next());
        }

        if ( ! wrappedEvent.isEmpty()) {
            ElasticsearchBulkRequestMessage ERequest = new ElasticsearchBulkRequestMessage(indexName, applicationId, wrappedEvent);
            ElasticsearchBulkResponseMessage bulkResponse = transporter.post(route, ERequest, new ElasticsearchBulkResponseMessage(), null);

            logDeliveryFailures(bulkResponse, wrappedEvent);
            // Removal happens after logging regardless of item status, so a failed event is not
            // sent again.
            securityEvents.removeSecurityEvents(wrappedEvent);
        }
    }

    /**
     * Pairs response items with events by position, so item i must describe the i-th event sent.
     */
    protected void logDeliveryFailures(ElasticsearchBulkResponseMessage bulkResponse, List<? extends Event> securityEvents) {
        ElasticsearchBulkResponseIndex[] items = bulkResponse.getItems();
        // For example, 5 events and 3 items log this summary once, and the loop below then checks
        // only those 3 items.
        if (securityEvents.size() > items.length) {
            logger.severe("Security event delivery to " + HttpDestinationImpl.ELASTICSEARCH + " failed." + " Events count=" + securityEvents.size() +
                          " " + HttpDestinationImpl.ELASTICSEARCH + " received=" + items.length);
        }
        for (int i = 0; i < items.length; i++) {
            ElasticsearchBulkResponseIndex item = items[i];
            // Only status 201 counts as delivered; any other code, 200 included, logs the event's
            // own message with the item's error.
            if (item.getStatus().longValue() != 201L) {
            	String event = securityEvents.get(i).logMessage();
                logger.severe("Security event delivery to " + HttpDestinationImpl.ELASTICSEARCH + " failed." +
                              " Event: \"" + event + "\"" +
                              " " + HttpDestinationImpl.ELASTICSEARCH + " failed with error: \"" + item.getError() + "\"");
            }
        }
    }
}
