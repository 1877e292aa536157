/*
 * Adds custom-trust HTTPS to the plain connection. The constructor builds one socket factory from
 * the given trust store, and customizeConnection installs it on each connection handed to it. Key
 * store and SSL setup errors are rethrown as ControllerException.
 */
package obnonex.connectivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import obnonex.controller.ControllerException;
import obnonex.safezone.Logger;

class CustomTrustStoreSSLHttpConnection extends PlainHttpConnection {

    private static final Logger logger = Logger.getInstance();

    /**
     * Built once per instance and reused, so the trust store file is read only at construction.
     */
    private final SSLSocketFactory cachedSSLSocketFactory;

    CustomTrustStoreSSLHttpConnection(VerifiedUrl verifiedUrl, String trustStorePath, String trustStorePassword) throws ControllerException {
        super(logger, verifiedUrl);

        // All three checked failures are rethrown as ControllerException with the original as
        // cause, so a bad path or password stops construction.
        try {
            final CustomTrustStoreReader customTrustStoreReader = new CustomTrustStoreReader(trustStorePath, trustStorePassword);
            cachedSSLSocketFactory = customTrustStoreReader.createSslSocketFactory();
        } catch (KeyStoreException e) {
            throw new ControllerException(e.getMessage(), e);
        } catch (KeyManagementException e) {
            throw new ControllerException(e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            throw new ControllerException(e.getMessage(), e);
        }
    }

    @Override
    public URL absoluteURL(String path) throws MalformedURLException {
        // The JVM's own https handler serves the URL; the JDK does not export its class to the agent.
        return new URL(verifiedUrl.getUrl() + path);
    }

    /**
     * The cast requires an https URL; every connection from this instance gets the same cached
     * factory.
     */
    @Override
    protected void customizeConnection(HttpURLConnection urlConnection) throws IOException {
        ((HttpsURLConnection) urlConnection).setSSLSocketFactory(cachedSSLSocketFactory);
    }
}
