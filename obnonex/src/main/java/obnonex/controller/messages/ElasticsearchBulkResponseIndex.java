/*
 * Holds the status code and error object of one item of a bulk response, read from that item's
 * JSON when ElasticsearchBulkResponseMessage parses the items array.
 */
package obnonex.controller.messages;

import org.json.simple.JSONObject;

public class ElasticsearchBulkResponseIndex {

    /**
     * Shared zero-length result used when a response has no items.
     */
    static final ElasticsearchBulkResponseIndex[] EMPTY_ARRAY = new ElasticsearchBulkResponseIndex[0];

    private Long status;
    private JSONObject error;

    ElasticsearchBulkResponseIndex(JSONObject json) {
        setStatus((Long) json.get("status"));
        setError((JSONObject) json.get("error"));
    }

    public Long getStatus() {
        return status;
    }

    private void setStatus(Long status) {
        this.status = status;
    }

    public JSONObject getError() {
        return error;
    }

    private void setError(JSONObject error) {
        this.error = error;
    }
}
