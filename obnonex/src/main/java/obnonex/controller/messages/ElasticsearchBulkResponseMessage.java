/*
 * Parses a bulk indexing response: set reads the top-level errors flag and turns each entry of the
 * items array into an ElasticsearchBulkResponseIndex built from its index object, which callers
 * then read through isErrors and getItems.
 */
package obnonex.controller.messages;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@SuppressWarnings("unused")
public class ElasticsearchBulkResponseMessage extends ResponseMessage {

    private boolean errors;
    private ElasticsearchBulkResponseIndex[] items;

    public boolean isErrors() {
        return errors;
    }

    public void setErrors(boolean errors) {
        this.errors = errors;
    }

    public ElasticsearchBulkResponseIndex[] getItems() {
        return items;
    }

    public void setItems(ElasticsearchBulkResponseIndex[] items) {
        this.items = items;
    }

    public void set(JSONObject json) {
        // The Boolean is unboxed into a primitive field, so the errors key has to be present for
        // set to complete.
        setErrors((Boolean) json.get("errors"));
        this.setItems(makeBulkResponseIndexItems((JSONArray) json.get("items")));
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(super.toString());
        result.append(", errors: ");
        result.append(errors);
        result.append(", items: ");
        result.append(items);
        return result.toString();
    }

    /**
     * Null or empty items give the shared EMPTY_ARRAY rather than null, so after set callers can
     * loop without a null check; each entry is read from its index key, e.g.
     * [{"index":{"status":201}}] gives one item with status 201.
     */
    private ElasticsearchBulkResponseIndex[] makeBulkResponseIndexItems(JSONArray itemsJson) {
        ElasticsearchBulkResponseIndex[] items;
        if (itemsJson != null && !itemsJson.isEmpty()) {
            items = new ElasticsearchBulkResponseIndex[itemsJson.size()];
            int itemIdx = 0;
            for(JSONObject itemJson : (Iterable<JSONObject>)itemsJson) {
                items[itemIdx++] = new ElasticsearchBulkResponseIndex((JSONObject) itemJson.get("index"));
            }
        } else {
            items = ElasticsearchBulkResponseIndex.EMPTY_ARRAY;
        }
        return items;
    }
}
