package obnonex.connectivity.aws.auth;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import obnonex.connectivity.aws.util.BinaryUtils;
import obnonex.safezone.Logger;

/**
 * Signs a request with AWS Signature Version 4, the signature going into the Authorization header.
 */
public class AWS4SignerForAuthorizationHeader extends AWS4SignerBase {

    public AWS4SignerForAuthorizationHeader(final Logger logger, final URL endpointUrl, final String httpMethod,
                                            final String serviceName, final String regionName) {
        super(logger, endpointUrl, httpMethod, serviceName, regionName);
    }

    /**
     * Adds the x-amz-date and Host headers to the given headers and signs them all.
     *
     * @param headers  the request headers; the caller sends them as they are after this call
     * @param bodyHash hex SHA-256 of the request body
     * @return the value of the Authorization header
     */
    public String computeSignature(final Map<String, String> headers, final String bodyHash,
                                   final String accessKey, final String secretKey) {
        // Both stamps come from one Date, so the date in the scope always matches the day in
        // x-amz-date, even across midnight.
        final Date now = new Date();
        final String dateTimeStamp = dateTimeFormat.format(now);
        final String dateStamp = dateStampFormat.format(now);

        headers.put("x-amz-date", dateTimeStamp);
        // The Host header is signed as the JDK sends it: the port only when it is not the default one.
        final int port = endpointUrl.getPort();
        headers.put("Host", port == -1 || port == endpointUrl.getDefaultPort()
                            ? endpointUrl.getHost() : endpointUrl.getHost() + ':' + port);

        // The names are taken after both puts, so SignedHeaders lists x-amz-date and Host along
        // with the caller's own headers.
        final String canonicalizedHeaderNames = getCanonicalizeHeaderNames(headers);
        final String canonicalRequest = getCanonicalRequest(endpointUrl, httpMethod,
                getCanonicalizedQueryString(endpointUrl), canonicalizedHeaderNames,
                getCanonicalizedHeaderString(headers), bodyHash);
        logger.debug("AWS4 canonical request: " + canonicalRequest);

        // The same scope goes into the string to sign and into the Credential field of the
        // returned header.
        final String scope = dateStamp + '/' + regionName + '/' + serviceName + '/' + TERMINATOR;
        final String stringToSign = getStringToSign(dateTimeStamp, scope, canonicalRequest);

        // Each HMAC is keyed with the result of the one before, in the order date, region,
        // service, terminator. Any other order gives a different signing key.
        final byte[] dateKey = sign(dateStamp, (SCHEME + secretKey).getBytes(StandardCharsets.UTF_8));
        final byte[] regionKey = sign(regionName, dateKey);
        final byte[] serviceKey = sign(serviceName, regionKey);
        final byte[] signingKey = sign(TERMINATOR, serviceKey);
        final String signature = BinaryUtils.toHex(sign(stringToSign, signingKey));

        return SCHEME + '-' + ALGORITHM + ' '
               + "Credential=" + accessKey + '/' + scope + ", "
               + "SignedHeaders=" + canonicalizedHeaderNames + ", "
               + "Signature=" + signature;
    }
}
