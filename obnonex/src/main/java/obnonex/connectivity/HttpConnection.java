/*
 * Decides how to reach a verified URL. The factory returns a custom-trust HTTPS connection only
 * when the URL is secure and a trust store path is set, and a plain connection in every other
 * case.
 */
package obnonex.connectivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import obnonex.Messages;
import obnonex.controller.ControllerException;
import obnonex.controller.ControllerModeChecker;
import obnonex.safezone.Logger;

/**
 * Blueprint for classes providing connections to HTTP destinations.
 * Concrete subclasses open HttpURLConnection instances to the verified destination URL.
 */
public abstract class HttpConnection {
    public static HttpConnection makeNetworkConnection(VerifiedUrl verifiedUrl, String trustStorePath, ControllerModeChecker controllerMode, String trustStorePassword) throws ControllerException {

        // A trust store set for an insecure URL is only logged; the store is then ignored and a
        // plain connection is returned.
        if (!verifiedUrl.isSecure() && trustStorePath != null) {
            // Configurations mismatch: custom truststore is set for a non-secure connection.
            Logger.getInstance().info(Messages.connectionNotConfiguredCorrectly(verifiedUrl.getHttpDestination().getLabel()));
        }

        if (verifiedUrl.isSecure() && trustStorePath != null) {
            // SSL is required and truststore configured.
            if (controllerMode.isPortal()) {
                throw new ControllerException("Custom trust store is not suppored for connections to Web Portal.");
            }
            return new CustomTrustStoreSSLHttpConnection(verifiedUrl, trustStorePath, trustStorePassword);
        } else {
            return new PlainHttpConnection(Logger.getInstance(), verifiedUrl);
        }
    }

    /**
     * Never uses a custom trust store, whatever the URL scheme.
     */
    public static HttpConnection makeNetworkConnection(VerifiedUrl verifiedUrl) {
        return new PlainHttpConnection(Logger.getInstance(), verifiedUrl);
    }


    public abstract String getUrl();
    public abstract URL absoluteURL(String path) throws MalformedURLException;
    /**
     * Package-private, so only classes in this package open connections; subclasses resolve the
     * uri against the destination URL.
     */
    abstract HttpURLConnection openConnection(HttpRequestMethod httpRequestMethod, String uri) throws IOException;
}
