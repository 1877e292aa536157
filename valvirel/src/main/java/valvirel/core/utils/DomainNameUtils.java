package valvirel.core.utils;

/**
 * Matches URLs and host names against a domain.
 */
public final class DomainNameUtils {

    private DomainNameUtils() {
    }

    /**
     * True if the host of the URL (or the host name itself) equals the domain or is one of its
     * sub-domains, without case: "https://a.example.com:8443/x" and "example.com" match,
     * "notexample.com" and "example.com" do not. Scheme, user info, path, query and fragment are
     * ignored, and so is the port unless the domain names one: "example.com:8443" matches only
     * URLs with that port.
     */
    public static boolean isUrlInDomain(String urlOrHost, String domain) {
        if (urlOrHost == null || domain == null) {
            return false;
        }
        final String[] hostAndPort = getHostAndPort(urlOrHost.trim());
        final String host = hostAndPort[0].toLowerCase();
        String lowerDomain = domain.trim().toLowerCase();
        // one colon is a port; an IPv6 address has more
        final int colon = lowerDomain.indexOf(':');
        if (colon >= 0 && colon == lowerDomain.lastIndexOf(':')) {
            // The domain's port is compared as text: "example.com:8443" needs port "8443" exactly,
            // so "08443" or a URL without a port fails.
            if (!lowerDomain.substring(colon + 1).equals(hostAndPort[1])) {
                return false;
            }
            lowerDomain = lowerDomain.substring(0, colon);
        }
        // An empty host or domain never matches, whatever the other side holds.
        if (host.length() == 0 || lowerDomain.length() == 0) {
            return false;
        }
        // The character before the suffix must be a dot: for "notexample.com" against
        // "example.com" it is 't', so there is no match.
        return host.equals(lowerDomain)
                || (host.endsWith(lowerDomain) && host.charAt(host.length() - lowerDomain.length() - 1) == '.');
    }

    /**
     * The host and the port ("" when none is written) of the URL.
     */
    private static String[] getHostAndPort(String url) {
        int start = url.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int end = url.length();
        for (int i = start; i < end; i++) {
            final char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                end = i;
                break;
            }
        }
        final int userInfoEnd = url.lastIndexOf('@', end - 1);
        if (userInfoEnd >= start) {
            start = userInfoEnd + 1;
        }
        if (start < end && url.charAt(start) == '[') {
            // IPv6 literal: the host ends at the closing bracket.
            final int close = url.indexOf(']', start);
            if (close < 0) {
                // An unclosed bracket is kept, so the host still starts with '['.
                return new String[]{url.substring(start, end), ""};
            }
            // A port counts only when ':' follows ']' directly.
            final boolean withPort = close + 1 < end && url.charAt(close + 1) == ':';
            return new String[]{url.substring(start + 1, close), withPort ? url.substring(close + 2, end) : ""};
        }
        final int portStart = url.indexOf(':', start);
        if (portStart >= 0 && portStart < end) {
            return new String[]{url.substring(start, portStart), url.substring(portStart + 1, end)};
        }
        return new String[]{url.substring(start, end), ""};
    }
}
