/*
 * Builds the pieces of an AWS Signature Version 4 signature from the request URL, method and
 * header map. A subclass passes the headers to the two header canonicalizers and the URL to the
 * path and query canonicalizers. It joins these with the method and body hash in
 * getCanonicalRequest, hashes the result into getStringToSign, and keys it with sign. The static
 * helpers keep no state; only the request fields and date formatters belong to an instance.
 */
package obnonex.connectivity.aws.auth;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import obnonex.connectivity.aws.util.BinaryUtils;
import obnonex.safezone.Logger;
import obnonex.utils.StringUtils;

/**
 * Common parts of AWS Signature Version 4: canonical request, string to sign and signing key.
 */
public abstract class AWS4SignerBase {

    /**
     * The first two join as "AWS4-HMAC-SHA256", which opens the string to sign, and TERMINATOR
     * ends the credential scope.
     */
    static final String SCHEME = "AWS4";
    static final String ALGORITHM = "HMAC-SHA256";
    static final String TERMINATOR = "aws4_request";

    /**
     * These are the patterns of the request time stamp and of the scope date, both formatted from
     * the same instant.
     */
    static final String ISO8601_BASIC_FORMAT = "yyyyMMdd'T'HHmmss'Z'";
    static final String DATE_STRING_FORMAT = "yyyyMMdd";

    protected final Logger logger;
    protected final URL endpointUrl;
    protected final String httpMethod;
    protected final String serviceName;
    protected final String regionName;

    protected final SimpleDateFormat dateTimeFormat;
    protected final SimpleDateFormat dateStampFormat;

    protected AWS4SignerBase(final Logger logger, final URL endpointUrl, final String httpMethod,
                             final String serviceName, final String regionName) {
        this.logger = logger;
        this.endpointUrl = endpointUrl;
        this.httpMethod = httpMethod;
        this.serviceName = serviceName;
        this.regionName = regionName;

        // Both formatters are pinned to UTC with zero offset, so the time stamps do not follow the
        // JVM's default zone.
        dateTimeFormat = new SimpleDateFormat(ISO8601_BASIC_FORMAT);
        dateTimeFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
        dateStampFormat = new SimpleDateFormat(DATE_STRING_FORMAT);
        dateStampFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
    }

    /**
     * @return the lower-case header names, sorted and separated by ';'
     */
    protected static String getCanonicalizeHeaderNames(final Map<String, String> headers) {
        return StringUtils.toString(sortedLowerCaseHeaders(headers).keySet(), ";");
    }

    /**
     * @return one "name:value\n" line per header, names lower-case and sorted, values trimmed with inner runs
     *         of blanks made single
     */
    protected static String getCanonicalizedHeaderString(final Map<String, String> headers) {
        final StringBuilder lines = new StringBuilder();
        for (final Map.Entry<String, String> header : sortedLowerCaseHeaders(headers).entrySet()) {
            // Each line ends in '\n' and getCanonicalRequest adds one more, so the header block
            // ends with an empty line; a value "  a   b " is written as "a b".
            lines.append(header.getKey()).append(':')
                 .append(header.getValue().replaceAll("\\s+", " ").trim()).append('\n');
        }
        return lines.toString();
    }

    private static Map<String, String> sortedLowerCaseHeaders(final Map<String, String> headers) {
        final Map<String, String> sorted = new TreeMap<String, String>();
        for (final Map.Entry<String, String> header : headers.entrySet()) {
            // Keys are lower-cased before the TreeMap sorts them, so two keys that differ only by
            // case keep a single value. A null value becomes empty.
            sorted.put(header.getKey().toLowerCase(), header.getValue() == null ? "" : header.getValue());
        }
        return sorted;
    }

    protected static String getCanonicalRequest(final URL endpoint, final String httpMethod, final String queryParameters,
                                                final String canonicalizedHeaderNames, final String canonicalizedHeaders,
                                                final String bodyHash) {
        // The order of the parts is fixed by Signature Version 4, with the header lines coming
        // before the name list and bodyHash used exactly as given.
        return httpMethod + '\n'
               + getCanonicalizedResourcePath(endpoint) + '\n'
               + queryParameters + '\n'
               + canonicalizedHeaders + '\n'
               + canonicalizedHeaderNames + '\n'
               + bodyHash;
    }

    /**
     * @return the URL path with each segment URI-encoded, or "/" when the path is empty
     */
    protected static String getCanonicalizedResourcePath(final URL endpoint) {
        final String path = endpoint.getPath();
        if (path == null || path.isEmpty()) {
            return "/";
        }
        // URLEncoder also encodes '/', so it is turned back to keep the segments: "/my index/_doc"
        // becomes "/my%20index/_doc".
        final String encodedPath = urlEncode(path).replace("%2F", "/");
        return encodedPath.startsWith("/") ? encodedPath : "/".concat(encodedPath);
    }

    /**
     * @return the query parameters of the URL, encoded and sorted by name, as "name=value" joined by '&'
     */
    protected static String getCanonicalizedQueryString(final URL endpoint) {
        final String query = endpoint.getQuery();
        if (query == null || query.isEmpty()) {
            return "";
        }
        final List<String> parameters = new ArrayList<String>();
        for (final String parameter : query.split("&")) {
            final int equals = parameter.indexOf('=');
            final String name = equals < 0 ? parameter : parameter.substring(0, equals);
            final String value = equals < 0 ? "" : parameter.substring(equals + 1);
            // Decoding first makes raw and already encoded input give the same text, so
            // "b=2&a=x+y" becomes "a=x%20y&b=2". A parameter without '=' becomes "name=".
            parameters.add(urlEncode(urlDecode(name)) + '=' + urlEncode(urlDecode(value)));
        }
        // Sorting compares whole "name=value" strings, so parameters with equal names are ordered
        // by value.
        Collections.sort(parameters);
        return StringUtils.toString(parameters, "&");
    }

    protected static String getStringToSign(final String dateTime, final String scope, final String canonicalRequest) {
        // The last line is the lower-case hex SHA-256 of the canonical request in UTF-8.
        return SCHEME + '-' + ALGORITHM + '\n'
               + dateTime + '\n'
               + scope + '\n'
               + BinaryUtils.toHex(hash(canonicalRequest.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * @return the SHA-256 digest of the data
     */
    public static byte[] hash(final byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Unable to compute hash while signing request: " + e.getMessage(), e);
        }
    }

    protected static byte[] sign(final String data, final byte[] key) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            // Any failure, such as an unusable key, surfaces as an IllegalStateException, so
            // callers handle no checked exceptions.
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to calculate a request signature: " + e.getMessage(), e);
        }
    }

    /**
     * Encodes as RFC 3986 unreserved characters require: a space is "%20", '*' is "%2A" and '~' stays.
     */
    static String urlEncode(final String text) {
        try {
            // URLEncoder writes a space as '+', leaves '*' and encodes '~'. A literal '+' is
            // already "%2B", so only spaces are changed: "a b*~" gives "a%20b%2A~".
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 encoding is not supported.", e);
        }
    }

    private static String urlDecode(final String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 encoding is not supported.", e);
        }
    }
}
