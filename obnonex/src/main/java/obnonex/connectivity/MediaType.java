package obnonex.connectivity;

/**
 * Content types of the request bodies sent by the agent.
 */
public enum MediaType {
    /**
     * MessageTransporter.send puts the string of the request's constant into the Content-Type
     * header verbatim.
     */
    APPLICATION_JSON("application/json"),
    /**
     * Newline delimited JSON, as taken by the Elasticsearch bulk API.
     */
    APPLICATION_X_NDJSON("application/x-ndjson");

    private final String contentType;

    MediaType(final String contentType) {
        this.contentType = contentType;
    }

    /**
     * @return the value of the Content-Type header
     */
    public String getContentType() {
        return contentType;
    }
}
