/*
 * Sends event payloads to an Elasticsearch cluster over HTTP and checks that the cluster answers.
 * The factory method returns the AWS transporter in portal mode and this class otherwise. Requests
 * go through a shared HttpConnection that resolves relative URIs, and each one carries the
 * basic-auth header from the credentials. Only status 200 counts as success, SSL handshake
 * failures are logged at severe level, and the connection is disconnected afterwards.
 * getValidIndexName decides which index name events use.
 */
package obnonex.connectivity;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.SSLHandshakeException;

import obnonex.Messages;
import obnonex.connectivity.aws.EventsTransporterToAws;
import obnonex.connectivity.aws.JsonWebToken;
import obnonex.controller.ControllerException;
import obnonex.controller.ControllerMode;
import obnonex.controller.ControllerModeChecker;
import obnonex.controller.messages.ResponseMessage;
import obnonex.controller.messages.SerializableToByteArray;
import obnonex.properties.ObnonexProperties;
import obnonex.safezone.Logger;
import obnonex.utils.StringUtils;

public class ElasticsearchTransporter implements EventsTransporter {

    /**
     * Used to label every error message; its toString gives the label "Elasticsearch".
     */
    private static final HttpDestination HTTP_DESTINATION = HttpDestinationImpl.ELASTICSEARCH;

    private static final String INDEX_NAME_SEPARATOR = "-";
    public static final String INDEX_NAME_SUFFIX_DATE_PATTERN = "yyyy.MM.dd";

    private static final String DEFAULT_ELASTIC_INDEX = "event";
    public static final String BULK_REQUEST_MARKER = "_bulk";
    private static final String ES_CLUSTER_ROOT = "/";
    /**
     * Portal mode ignores the argument and returns "event-" plus the org id, so org id 42 gives
     * "event-42". Otherwise a blank name gives "event", a name unsafe for JSON is rejected, and
     * any other name is returned unchanged.
     */
    public static String getValidIndexName(String indexName, ControllerMode controller) throws ControllerException{
         if (controller.isPortal()) {
            // Portal index name is derived from the org id.
            return "event" + INDEX_NAME_SEPARATOR + controller.getOrgId();
        }

        if (StringUtils.isBlank(indexName)) {
            return DEFAULT_ELASTIC_INDEX;
        }

        if (StringUtils.isNotSafeValueForJSON(indexName)) {
            throw new ControllerException(Messages.invalidCharacterInIndexName(indexName));
        }

        return indexName;
    }

    protected final Logger logger;
    protected final HttpConnection httpConnection;
    private final BasicAuthentication elasticsearchCredentials;

    private final ControllerModeChecker controllerModeChecker;

    /**
     * In portal mode the credentials are not used; EventsTransporterToAws is returned through this
     * return type, so it must extend this class.
     */
    public static ElasticsearchTransporter makeElasticSearchTransporter(Logger logger, ControllerMode controllerMode, HttpConnection httpConnection, ElasticsearchCredentials elasticsearchCredentials, ObnonexProperties obnonexProperties) throws ControllerException {
        return controllerMode.isPortal() ?
                new EventsTransporterToAws(logger, httpConnection, obnonexProperties, controllerMode)
            :
                new ElasticsearchTransporter(logger, httpConnection, elasticsearchCredentials, controllerMode);
    }

    public ElasticsearchTransporter(Logger logger, HttpConnection httpConnection, ElasticsearchCredentials elasticsearchCredentials, ControllerModeChecker controllerModeChecker) {
        this.logger = logger;
        this.httpConnection = httpConnection;
        this.elasticsearchCredentials = elasticsearchCredentials;
        this.controllerModeChecker = controllerModeChecker;
    }

    /** @param uri relative to the Elasticsearch cluster address */
    public <T extends ResponseMessage> T post(String uri, SerializableToByteArray requestMessageAsBinary, T responseMessage, JsonWebToken jwt) throws IOException {
        // The body is serialized once so its length can fill Content-Length exactly.
        final byte[] requestBytes = requestMessageAsBinary.getBytes();
        HttpURLConnection connection = httpConnection.openConnection(HttpRequestMethod.POST, uri);
        connection.setRequestProperty("Authorization", elasticsearchCredentials.basicAuthFormat());
        connection.setDoOutput(true);
        // Redirects are not followed, so a 3xx response is treated as an error below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Content-Type", requestMessageAsBinary.getMediaType().getContentType());
        connection.setRequestProperty("Charset", "UTF-8");
        connection.setRequestProperty("Content-Length", Integer.toString(requestBytes.length));
        connection.setUseCaches(false);

        // getOutputStream already opens the connection, so the later connect() call has no further
        // effect.
        connection.getOutputStream().write(requestBytes);

        try {
            connection.connect();
            final int responseCode = connection.getResponseCode();
            // Only 200 counts as success; any other code, even 201, becomes an IOException naming
            // the destination, status, URL and server message.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return JsonMessagesTranslator.mapJsonToResponseMessage(connection.getInputStream(), responseMessage);
            } else {
                throw new IOException(errorMessage(HTTP_DESTINATION, connection, responseCode));
            }
        } catch (SSLHandshakeException ex) {
            // The handshake failure is logged and then rethrown unchanged.
            logger.severe(Messages.handshakeExceptionMessage(controllerModeChecker));
            throw ex;
        } finally {
            // Runs on success and on every failure inside the try, after the response body has
            // been mapped.
            connection.disconnect();
        }
    }

    /**
     * Example: "Elasticsearch response code [401] for URL[...] - Unauthorized".
     */
    protected String errorMessage(HttpDestination httpDestination, HttpURLConnection connection, int responseCode) throws IOException {
        return httpDestination + " response code [" + responseCode + "] for URL[" + connection.getURL().toString() + "] - " + connection.getResponseMessage();
    }

    /**
     * Any IOException from the health check, including a non-200 status, becomes a
     * ControllerException that carries only its message; the token is not used.
     */
    public void testConnectivity(JsonWebToken jwt) throws ControllerException {
        try {
            testClusterHealth();
        } catch (IOException ex) {
            throw new ControllerException(Messages.elasticsearchConnectivityTestFailed(ex.getMessage()));
        }
    }

    private void testClusterHealth() throws IOException {
        // HEAD on the cluster root sends no body and reads none; only a 200 passes.
        HttpURLConnection connection = httpConnection.openConnection(HttpRequestMethod.HEAD, ES_CLUSTER_ROOT);
        connection.setRequestProperty("Authorization", elasticsearchCredentials.basicAuthFormat());
        connection.setDoOutput(false);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        try {
            connection.connect();
            final int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException(errorMessage(HTTP_DESTINATION, connection, responseCode));
            }
        } catch (SSLHandshakeException ex) {
            // Unlike post, this path also logs the root cause at debug level.
            logger.severe(Messages.handshakeExceptionMessage(controllerModeChecker));
            logger.debugRootCause(ex);
            throw ex;
        } finally {
            connection.disconnect();
        }
    }
}
