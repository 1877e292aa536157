/*
 * Opens HTTP or HTTPS connections to paths under one verified base URL, with fixed connect and
 * read timeouts. Each connection passes through MessageTransporter's certificate setting and then
 * the customizeConnection hook, which subclasses can override.
 */
package obnonex.connectivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import obnonex.safezone.Logger;

class PlainHttpConnection extends HttpConnection {
    /**
     * Timeouts in milliseconds: 5 seconds to connect, 10 seconds to read.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT_MS = 5000;
    private static final int DEFAULT_READ_TIMEOUT_MS = 10000;

    private final Logger logger;
    protected final VerifiedUrl verifiedUrl;

    PlainHttpConnection(final Logger logger, final VerifiedUrl verifiedUrl) {
        this.logger = logger;
        this.verifiedUrl = verifiedUrl;
    }

    public URL absoluteURL(final String path) throws MalformedURLException {
        // Plain string concatenation with no separator added, so a base ending in /api plus the
        // path /status gives .../api/status, while a path without a leading slash would run into
        // the base.
        return new URL(verifiedUrl.getUrl() + path);
    }

    public String getUrl() {
        return verifiedUrl.getUrl();
    }

    public HttpURLConnection openConnection(final HttpRequestMethod method, final String path) throws IOException {
        final URL url = absoluteURL(path);
        logger.debug("HTTP " + method + " url = " + url);
        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method.toString());
        conn.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT_MS);
        conn.setReadTimeout(DEFAULT_READ_TIMEOUT_MS);
        // Applied before the hook, so a subclass can still change these settings.
        MessageTransporter.disableSSLCertificateValidationIfConfigured(conn);
        customizeConnection(conn);
        return conn;
    }

    /**
     * Does nothing by default; the connection is returned as configured above.
     */
    protected void customizeConnection(HttpURLConnection conn) throws IOException {
    }
}
