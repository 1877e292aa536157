/*
 * Builds an SSL socket factory that checks server certificates against a key store file supplied
 * by the user and then against the JVM's default trust store. The constructor validates the file
 * and password and merges both trust managers into one X509TrustManager, which is kept for the
 * instance's lifetime. createSslSocketFactory installs that manager in a new SSL context. Any
 * failure while loading is reported as a KeyStoreException.
 */
package obnonex.connectivity;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import obnonex.safezone.Logger;

public class CustomTrustStoreReader {

    private static final Logger logger = Logger.getInstance();

    /**
     * The combined manager is built once in the constructor and shared by every socket factory
     * this instance creates.
     */
    private final X509TrustManager customObnonexX509TrustManager;

    public CustomTrustStoreReader(String trustStorePath, String trustStorePassword) throws KeyStoreException {
        File file = new File(trustStorePath);
        // The path must name an existing, readable regular file, and the password must be non-null
        // and non-empty; otherwise construction fails with KeyStoreException before anything is
        // loaded.
        if (file.exists() && file.isFile() && file.canRead()) {
            if ((trustStorePassword == null) || (trustStorePassword.length() == 0)) {
                throw new KeyStoreException("invalid trustStorePassword: " + trustStorePassword);
            } else {
                customObnonexX509TrustManager = prepareObnonexTrustManagerFromCustomTrustStore(trustStorePath, trustStorePassword);
            }
        } else {
            throw new KeyStoreException("invalid trustStore file: " + trustStorePath);
        }
    }

    private static X509TrustManager prepareObnonexTrustManagerFromCustomTrustStore(String trustStorePath, final String trustStorePassword) throws KeyStoreException {
        try {
            // This is Java default trust manager.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory use the JVM's default trust material.
            tmf.init((KeyStore) null);
            final X509TrustManager defaultTm = extractX509TrustManager(tmf);

            // Here we load the custom trust store specified by the user.
            FileInputStream fileInputStream = new FileInputStream(trustStorePath);
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // The key store type is the platform default, so the file must be in that format; the
            // password is used to check the store's integrity.
            ks.load(fileInputStream, trustStorePassword.toCharArray());
            fileInputStream.close();

            // This is Obnonex trust manager created from custom trust store specified by the user.
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            final X509TrustManager obnonexTm = extractX509TrustManager(tmf);

            // A server chain is accepted if either the custom store or the default store trusts
            // it; client chains and accepted issuers come only from the default manager.
            return new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return defaultTm.getAcceptedIssuers();
                }
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        logger.debug("Custom X509TrustManager is checking server trust based on oceanic trust store.");
                        // The custom store is tried first, and only its CertificateException leads
                        // to the default check, whose own exception then propagates to the caller.
                        obnonexTm.checkServerTrusted(chain, authType);
                    } catch (CertificateException ex) {
                        defaultTm.checkServerTrusted(chain, authType);
                    }
                }
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    defaultTm.checkClientTrusted(chain, authType);
                }
            };
        } catch (Exception ex) {
            // Every failure, including I/O and wrong-password errors, is rewrapped so callers only
            // see KeyStoreException; only the cause's message is kept, not the cause itself.
            throw new KeyStoreException("Error while configuring oceanic trustStore: " + ex.getMessage());
        }
    }

    public SSLSocketFactory createSslSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext;
        sslContext = SSLContext.getInstance("SSL");
        // No key managers are given, so the socket presents no client certificate; each context
        // gets a new SecureRandom.
        sslContext.init(null, new TrustManager[]{customObnonexX509TrustManager}, new SecureRandom());
        return sslContext.getSocketFactory();
    }

    /**
     * Find the X509TrustManager in trust manager factory object.
     *
     * @param tmf TrustManagerFactory
     * @return X509TrustManager
     * @throws KeyStoreException if the factory has no X509TrustManager
     */
    private static X509TrustManager extractX509TrustManager(TrustManagerFactory tmf) throws KeyStoreException {
        // Returns the first X509TrustManager the factory offers.
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }

        throw new KeyStoreException("X509TrustManager not found in TrustManagerFactory");
    }
}
