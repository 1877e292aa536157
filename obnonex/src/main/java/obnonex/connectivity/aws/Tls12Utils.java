/*
 * Lets HTTPS connections on Java 7 and older hosts use TLSv1.2 when the runtime provides it.
 * Support is probed once by asking SSLContext for the protocol, and the answer is cached in a
 * static field. Forcing then builds a fresh TLSv1.2 context and installs its socket factory on the
 * given connection, logging whether this worked.
 */
package obnonex.connectivity.aws;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;

public final class Tls12Utils {

    public static final String TLS_V1_2 = "TLSv1.2";

    private static Boolean isTls12Supported;


    /*
     * We only need to verify it and cache the value
     */
    public static boolean isTls12Supported() {
        // A null value means not yet probed, so the Boolean wrapper gives a third state besides
        // true and false.
        if (isTls12Supported == null) {
            try {
                SSLContext.getInstance("TLSv1.2");
                isTls12Supported = Boolean.TRUE;
            } catch (NoSuchAlgorithmException e) {
                isTls12Supported = Boolean.FALSE;
            }
        }
        return isTls12Supported;
    }

    /*
     * Forces TLSv1.2 on the connection, only on Java 7 and older hosts and
     * only when TLSv1.2 is supported.
     */
    static void forceTls12IfSupported(final Logger logger, final HttpsURLConnection connection) {
        // Newer hosts return here and keep the connection's default socket factory.
        if (!Configuration.IS_HOST_JAVA_7_MINUS) return;

        if (!isTls12Supported()) return;

        if (forceTls12IfSupported(connection)) {
            logger.debug("Forcing " + TLS_V1_2 + " was successful");
        } else {
            logger.debug("Forcing " + TLS_V1_2 + " has failed");
        }
    }

    private static boolean forceTls12IfSupported(final HttpsURLConnection connection) {
        try {
            SSLContext sslContext = SSLContext.getInstance(TLS_V1_2);
            // Null key and trust managers make init use the platform defaults, so only the
            // protocol changes.
            sslContext.init(null, null, new SecureRandom());
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            return true;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            return false;
        }
    }

}
