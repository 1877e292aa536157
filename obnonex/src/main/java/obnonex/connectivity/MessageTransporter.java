/*
 * Sends request messages to the management console over HTTP, maps its JSON replies into response
 * objects, and downloads a file to replace a local one. A static initializer reads configuration
 * once, at class load, to decide whether connections get a socket factory that accepts any
 * certificate and a verifier that accepts any host name. PlainHttpConnection applies that choice
 * through disableSSLCertificateValidationIfConfigured each time it opens a connection.
 * makeMessageTransporter picks MessageTransporterToAws in portal mode and this class otherwise.
 * put and post both run through send, which writes the body, checks the status code and parses the
 * reply; fetchRouteToRecreatedFile downloads to a temporary file first, then backs up, deletes and
 * renames.
 */
package obnonex.connectivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import obnonex.Messages;
import obnonex.connectivity.aws.JsonWebToken;
import obnonex.connectivity.aws.MessageTransporterToAws;
import obnonex.controller.ControllerException;
import obnonex.controller.ControllerMode;
import obnonex.controller.ControllerModeChecker;
import obnonex.controller.messages.NodeStatusRequestMessage;
import obnonex.controller.messages.NodeStatusResponseMessage;
import obnonex.controller.messages.ResponseMessage;
import obnonex.controller.messages.SerializableToByteArray;
import obnonex.localfs.FileOperations;
import obnonex.properties.ObnonexProperties;
import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;

public class MessageTransporter {
    /**
     * Used as the prefix of the error text built by errorMessage in both send and fetchToFile.
     */
    private static final HttpDestination HTTP_DESTINATION = HttpDestinationImpl.MANAGEMENT_CONSOLE;

    /**
     * The name of the header to use to sign all requests
     */
    public static final String HTTP_REQUEST_HEADER_AUTHORIZATION = "Authorization";

    /**
     * Returns true for every host name; it is installed only together with trustAllSocketFactory.
     */
    private static final HostnameVerifier ACCEPT_ALL_HOSTNAME_VERIFIER = new HostnameVerifier() {
        public boolean verify(String arg0, SSLSession arg1) {
            return true;
        }
    };

    /**
     * Set only on the agent's own connections, so the program's HTTPS keeps its checks.
     */
    private static SSLSocketFactory trustAllSocketFactory;

    static {
        // Runs once when the class loads, so configuration changes after that have no effect here.
        // If building the factory fails, the field stays null and connections are left unchanged.
        if (shouldDisableSSLCertificateValidation()) {
            trustAllSocketFactory = makeTrustAllSSLSocketFactory();
            if (null == trustAllSocketFactory) {
                Logger.getInstance().severe("Unable to disable ControllerSSLCertificateValidation.");
            }
        }
    }

    /**
     * Changes only HTTPS connections, and only when the static factory was built; plain HTTP
     * connections pass through untouched.
     */
    protected static void disableSSLCertificateValidationIfConfigured(final HttpURLConnection conn) {
        if (null != trustAllSocketFactory && conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setHostnameVerifier(ACCEPT_ALL_HOSTNAME_VERIFIER);
            ((HttpsURLConnection) conn).setSSLSocketFactory(trustAllSocketFactory);
        }
    }

    /**
     * 64 * 1024 * 1024 = 67,108,864 bytes, passed as the size limit to
     * FileOperations.transferContent in fetchToFile.
     */
    protected static final int MAX_DOWNLOAD_SIZE = 64 * 1024 * 1024; // 64MB

    /**
     * Reads four flags and returns true only when ControllerPresent and ControllerSecure are true,
     * ControllerSSLCertificateValidation is false and ControllerRelay is false; any one of them
     * differing keeps normal validation.
     */
    private static boolean shouldDisableSSLCertificateValidation() {
        final boolean controllerPresent = Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrTrue("ControllerPresent");
        final boolean controllerSecure = Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrTrue("ControllerSecure");
        final boolean controllerSslCertificateValidation = Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrTrue("ControllerSSLCertificateValidation");
        final boolean controllerRelay = Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("ControllerRelay");

        return controllerPresent && controllerSecure && !controllerSslCertificateValidation && !controllerRelay;
    }
    /**
     * The trust manager performs no checks on client or server chains. Either exception is logged
     * and null is returned, so callers must handle null, as the static block does.
     */
    public static SSLSocketFactory makeTrustAllSSLSocketFactory() {
        try {
            TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }
                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }
            }};

            SSLContext context = SSLContext.getInstance("SSL");
            context.init(null, trustAllCerts, new java.security.SecureRandom());
            return context.getSocketFactory();
        } catch (KeyManagementException e) {
            Logger.getInstance().severe("Error while preparing SSLSocketFactory. " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Logger.getInstance().severe("Error while preparing SSLSocketFactory. " + e.getMessage());
        }
        return null;
    }

    /**
     * Portal mode selects the subclass and hands it the org id and properties; every other mode
     * gets this base class.
     */
    public static MessageTransporter makeMessageTransporter(final Logger logger, final HttpConnection httpConnection, final ControllerMode controllerMode, final ObnonexProperties wp) throws ControllerException {
        if (controllerMode.isPortal()) {
            return new MessageTransporterToAws(logger, httpConnection, controllerMode.getOrgId(), wp, controllerMode);
        } else {
            return new MessageTransporter(logger, httpConnection, controllerMode);
        }
    }

    protected final Logger logger;
    protected final HttpConnection httpConnection;
    /**
     * Passed to Messages.handshakeExceptionMessage when a TLS handshake fails.
     */
    protected final ControllerModeChecker controllerMode;

    protected MessageTransporter(final Logger logger, final HttpConnection httpConnection, final ControllerModeChecker controllerMode) {
        this.logger = logger;
        this.httpConnection = httpConnection;
        this.controllerMode = controllerMode;
    }

    /**
     * The AGENT_NOT_REGISTERED value means no Authorization header is sent; any other value
     * supplies the header through basicAuthFormat. Subclasses can override this to write other
     * headers.
     */
    protected void writeCustomHeaders(final HttpURLConnection conn, final BasicAuthentication basicAuthentication) {
        if (!BasicAuthentication.AGENT_NOT_REGISTERED.equals(basicAuthentication)) {
            conn.setRequestProperty(HTTP_REQUEST_HEADER_AUTHORIZATION, basicAuthentication.basicAuthFormat());
        }
    }

    /**
     * Sends a PUT operation to the console.
     *
     * @param basicAuthentication Used to form an auth header.
     * @param urlPath A path on the console
     * @param requestMessage The message to PUT.
     * @param responseMessage An instance of the response type we expect, used to change its properties
     * @param <T> The type of the ResponseMessage
     */
    public <T extends ResponseMessage> T put(final BasicAuthentication basicAuthentication, final String urlPath, final SerializableToByteArray requestMessage, final T responseMessage, JsonWebToken jwt) throws IOException {
        // Delegates to send with PUT; the given responseMessage is filled from the reply and
        // returned.
        return send(basicAuthentication, HttpRequestMethod.PUT, urlPath, requestMessage, responseMessage);
    }

    /**
     * Same path as put, using POST.
     */
    public <T extends ResponseMessage> T post(final BasicAuthentication basicAuthentication, final String urlPath, final SerializableToByteArray requestMessage, final T responseMessage, JsonWebToken jwt) throws IOException {
        return send(basicAuthentication, HttpRequestMethod.POST, urlPath, requestMessage, responseMessage);
    }

    /**
     * Fetches into a temporary file, backs up the current file and replaces it with the fetched one.
     *
     * @param basicAuthentication Used to form an auth header.
     * @param urlPath A path on the console
     * @param outFile The file to replace with the fetched one
     */
    public void fetchRouteToRecreatedFile(BasicAuthentication basicAuthentication, String urlPath, File outFile, JsonWebToken jwt) throws IOException {
        // The download goes to a sibling with ".tmp" appended, so a failed fetch throws before
        // outFile is backed up or touched. For example, a target named rules.local downloads to
        // rules.local.tmp.
        File recFile = new File(outFile.getPath() + ".tmp");
        fetchToFile(basicAuthentication, urlPath, recFile);
        FileOperations.makeBackup(outFile);

        // A failed delete is only logged, and the method carries on.
        if (outFile.exists() && !outFile.delete()) {
            logger.severe("unable to delete existing 'com.obnonex.rules.local' file");
        }

        // Checked again so that a file that still exists is reported as a failed replacement; the
        // rename is attempted anyway.
        if (outFile.exists()) {
            logger.severe("unable to replace existing 'com.obnonex.rules.local' file");
        }

        // renameTo reports failure by returning false; it is logged, not thrown, so the caller
        // gets no exception.
        if (!recFile.renameTo(outFile)) {
            logger.severe("unable to rename existing 'com.obnonex.rules.local' file");
        }
    }

    public String getHttpConnectionUrl() {
        return httpConnection.getUrl();
    }

    /**
     * The body bytes are computed before the connection opens so that Content-Length matches
     * exactly what is written.
     */
    private <T extends ResponseMessage> T send(final BasicAuthentication basicAuthentication, final HttpRequestMethod httpRequestMethod, final String urlPath, final SerializableToByteArray requestMessage, final T responseMessage) throws IOException {
        final byte[] bodyBytes = requestMessage.getBytes();
        final HttpURLConnection conn = httpConnection.openConnection(httpRequestMethod, urlPath);
        conn.setDoOutput(true);
        // Redirects are not followed, so a 3xx reply reaches the code != 200 check and becomes an
        // IOException.
        conn.setInstanceFollowRedirects(false);
        writeCustomHeaders(conn, basicAuthentication);
        conn.setRequestProperty("Content-Type", requestMessage.getMediaType().getContentType());
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setRequestProperty("Content-Length", Integer.toString(bodyBytes.length));
        conn.setUseCaches(false);

        // The body is written before connect(); getOutputStream already opens the connection, so
        // the later connect() has no further effect.
        final OutputStream out = conn.getOutputStream();
        out.write(bodyBytes);

        try {
            conn.connect();
            final int code = conn.getResponseCode();
            // Some non-200 codes are accepted for node status requests. They yield a
            // NodeStatusResponseMessage holding just the code instead of a parsed body, and the
            // cast assumes the caller passed that response type.
            if (requestMessage instanceof NodeStatusRequestMessage && NodeStatusResponseMessage.isAcceptedErrorResponseCode(code)) {
                return (T) new NodeStatusResponseMessage(code);
            }
            // Any other non-200 code becomes an IOException carrying the destination, code, URL
            // and server reason.
            if (code != 200) {
                throw new IOException(errorMessage(HTTP_DESTINATION, conn, code));
            }
            return JsonMessagesTranslator.mapJsonToResponseMessage(conn.getInputStream(), responseMessage);
        } catch (SSLHandshakeException e) {
            logger.severe(Messages.handshakeExceptionMessage(controllerMode));
            throw e;
        } finally {
            // Runs on every path, including early return and exceptions.
            conn.disconnect();
        }
    }

    /**
     * Produces text such as "<destination> response code [404] for URL[<full url>] - Not Found";
     * getResponseMessage may itself throw IOException.
     */
    protected String errorMessage(final HttpDestination httpDestination, final HttpURLConnection connection, final int code) throws IOException {
        return httpDestination + " response code [" + code + "] for URL[" + connection.getURL().toString() + "] - " + connection.getResponseMessage();
    }

    /**
     * Responsible for fetching the rules file from the Management Console.
     */
    private void fetchToFile(final BasicAuthentication basicAuthentication, final String urlPath, final File outFile) throws IOException {
        // A GET asking for octet-stream, with the same status and handshake handling as send, but
        // the body is streamed to a file under a size cap.
        final HttpURLConnection conn = httpConnection.openConnection(HttpRequestMethod.GET, urlPath);
        writeCustomHeaders(conn, basicAuthentication);
        conn.addRequestProperty("Accept", "application/octet-stream");

        try {
            conn.connect();
            int code = conn.getResponseCode();
            if (code != 200) {
                throw new IOException(errorMessage(HTTP_DESTINATION, conn, code));
            }
            // Copies at most MAX_DOWNLOAD_SIZE bytes into outFile, which is the ".tmp" file when
            // called from fetchRouteToRecreatedFile.
            FileOperations.transferContent(conn.getInputStream(), outFile, MAX_DOWNLOAD_SIZE);
        } catch (SSLHandshakeException e) {
            logger.severe(Messages.handshakeExceptionMessage(controllerMode));
            throw e;
        } finally {
            conn.disconnect();
        }
    }
}
