/*
 * Holds a controller's reply to a node status request. set copies the name, status, poll interval,
 * batch size and the supported API and event version lists from the parsed JSON; the int
 * constructor instead records an HTTP response code, which isNotFound, isUnAuthorized and
 * isForbidden test. getNodeStatus turns the raw status text into a ControllerNodeStatus.
 */
package obnonex.controller.messages;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import obnonex.utils.StringUtils;

public final class NodeStatusResponseMessage extends ResponseMessage {

    private String name;
    private String status;
    /**
     * Primitive, so a missing pollInterval reads as 0 rather than null.
     */
    private long pollInterval;
    /**
     * Left boxed, so unlike pollInterval a missing value stays null.
     */
    private Long eventsBatchSize;
    private Set<Long> supportedApiVersions;
    private Set<Long> supportedEventVersions;
    private String jsonWebToken;

    /**
     * Only 401, 403 and 404 count as accepted, the same three codes the checks below test; any
     * other code, including 200, returns false.
     */
    public static boolean isAcceptedErrorResponseCode(int responseCode) {
        switch (responseCode) {
            case 401:
            case 403:
            case 404:
                return true;
            default:
                return false;
        }
    }

    public NodeStatusResponseMessage() {
        super();
    }

    public NodeStatusResponseMessage(int connectionResponseCode) {
        super();
        setConnectionResponseCode(connectionResponseCode);
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    /**
     * Parses on each call; an unknown or absent status gives UNKNOWN_STATUS instead of an
     * exception.
     */
    public ControllerNodeStatus getNodeStatus() {
        return ControllerNodeStatus.valueOfOrDefault(status);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getPollInterval() {
        return pollInterval;
    }

    public void setPollInterval(Long pollInterval) {
        this.pollInterval = pollInterval != null ? pollInterval.longValue() : 0;
    }

    public Long getEventsBatchSize() {
        return eventsBatchSize;
    }

    public void setEventsBatchSize(Long eventsBatchSize) {
        this.eventsBatchSize = eventsBatchSize;
    }

    public boolean isNotFound() {
        return connectionResponseCode == 404;
    }

    public boolean isUnAuthorized() {
        return connectionResponseCode == 401;
    }

    public boolean isForbidden() {
        return connectionResponseCode == 403;
    }

    /**
     * Returns an empty set when no list was received, so callers can test membership without a
     * null check; the stored set itself is returned, not a copy.
     */
    public Set<Long> getApiVersions() {
        return supportedApiVersions == null ? Collections.<Long>emptySet() : supportedApiVersions;
    }

    public void setApiVersions(JSONArray supportedApiVersions) {
        this.supportedApiVersions = readVersionsFromJson(supportedApiVersions);
    }

    public Set<Long> getEventVersions() {
        return supportedEventVersions == null ? Collections.<Long>emptySet() : supportedEventVersions;
    }

    public void setEventVersions(JSONArray supportedEventVersions) {
        this.supportedEventVersions = readVersionsFromJson(supportedEventVersions);
    }

    /**
     * Each element is cast to Long, which is what json-simple produces for integer numbers;
     * duplicates collapse, so [1,2,2] gives {1,2}.
     */
    private HashSet<Long> readVersionsFromJson(JSONArray versions) {
        Iterator versionsIterator = versions.iterator();
        HashSet<Long> versionSet = new HashSet<>();
        while(versionsIterator.hasNext()){
           versionSet.add((Long)versionsIterator.next());
        }
        return versionSet;
    }

    public String getJsonWebToken() {
        return jsonWebToken;
    }

    public void setJsonWebTokenn(String jwt) {
        this.jsonWebToken = jwt;
    }

    /**
     * Absent version arrays keep any earlier set, while the scalar setters overwrite with null, or
     * 0 for pollInterval, when their key is missing.
     */
    public void set(JSONObject jsonObject) {
        setName((String) jsonObject.get("name"));
        setStatus((String) jsonObject.get("status"));
        setPollInterval((Long) jsonObject.get("pollInterval"));
        setEventsBatchSize((Long) jsonObject.get("eventsBatchSize"));

        JSONArray apiVersionsJson = (JSONArray)jsonObject.get("apiVersions");
        if (apiVersionsJson != null) {
            setApiVersions(apiVersionsJson);
        }
        JSONArray eventVersionsJson = (JSONArray)jsonObject.get("eventVersions");
        if (eventVersionsJson != null) {
            setEventVersions(eventVersionsJson);
        }
    }

    /**
     * For logging - *not* used for comms.
     */
    public String toString() {
        StringBuilder result = new StringBuilder(super.toString());
        result.append(", name: ");
        result.append(name);
        result.append(", status: ");
        result.append(status);
        result.append(", pollInterval: ");
        result.append(pollInterval);
        result.append(", eventsBatchSize: ");
        result.append(eventsBatchSize);

        result.append(", apiVersions: ");
        // A set that was never received prints as null here, whereas getApiVersions would report
        // it as empty.
        result.append(supportedApiVersions == null ? "null" : StringUtils.toString(supportedApiVersions, ","));
        result.append(", eventVersions: ");
        result.append(supportedEventVersions == null ? "null" : StringUtils.toString(supportedEventVersions, ","));

        return result.toString();
    }
}
