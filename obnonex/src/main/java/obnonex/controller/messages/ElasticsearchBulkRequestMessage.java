package obnonex.controller.messages;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import obnonex.connectivity.MediaType;
import obnonex.events.EventInFormatV1;
import obnonex.events.EventInLegacyFormat;

/**
 * Security Event request message for ElasticSearch.
 *
 * Supports both Legacy and V1.
 *
 */
public final class ElasticsearchBulkRequestMessage implements SerializableToByteArray {

    private static final MediaType MEDIA_TYPE = MediaType.APPLICATION_X_NDJSON;

    private final String indexName;
    private final ArrayList<EventRequestMessage> eventMessages;

    /**
     * @param events Legacy format
     * @param nodeId formatted as a Long
     */
    public ElasticsearchBulkRequestMessage(String indexName, String nodeId, Collection<EventInLegacyFormat> events) {
        this.indexName = indexName;
        // Each event is wrapped once, up front. nodeId is parsed per event, so a null or
        // non-numeric id throws NumberFormatException here.
        this.eventMessages = new ArrayList<>(events.size());
        for(EventInLegacyFormat event : events) {
            eventMessages.add(new EventInLegacyRequestMessage(nodeId, event));
        }
    }

    /**
     * @param events V1 format
     */
    public ElasticsearchBulkRequestMessage(String indexName, Collection<EventInFormatV1> events) {
        this.indexName = indexName;
        this.eventMessages = new ArrayList<>(events.size());
        for(EventInFormatV1 event : events) {
            eventMessages.add(new EventInFormatV1Json(event));
        }
    }

    @Override
    public MediaType getMediaType() {
        return MEDIA_TYPE;
    }

    @Override
    public String toString() {
        // Each event gives two newline-terminated lines, the index action and then the document.
        // The bulk NDJSON body must also end with a newline.
        StringBuffer content = new StringBuffer();
        for(EventRequestMessage eventMessage : eventMessages) {
            content.append(defineCompleteIndexOperationJson(eventMessage.getTime()));
            content.append('\n');
            content.append(eventMessage.toJSONString());
            content.append('\n');
        }
        return content.toString();
    }

    public byte[] getBytes() {
        // Encodes with the platform default charset.
        return toString().getBytes();
    }

    /* Special NDJSON format - the index action line *MUST* be on one line, e.g.

        { "index": { "_index": "test" } }
        { "field1": "value1" }
    */
    private String defineCompleteIndexOperationJson(long time) {
        return new StringBuilder()
                .append("{\"index\":{\"_index\": \"")
                .append(getIndexValue(time))
                .append('\"')
                .append('}')
                .append('}')
                .toString();
    }

    /**
     * One index per day of event time: "events" becomes "events-" followed by yyyy.MM.dd in the
     * JVM default time zone. Events near midnight can land in different indices on hosts in
     * different zones.
     */
    String getIndexValue(long time) {
        return indexName + '-' + formatAsIndexNameSuffixDate(time);
    }

    private static String formatAsIndexNameSuffixDate(long epoch) {
        // New formatter per call as SimpleDateFormat is not thread safe.
        return new SimpleDateFormat("yyyy.MM.dd").format(new Date(epoch));
    }
}
