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
     * "notexample.com" and "example.com" do not. Scheme, user info, port, path, query and fragment
     * are ignored.
     */
    public static boolean isUrlInDomain(String urlOrHost, String domain) {
        if (urlOrHost == null || domain == null) {
            return false;
        }
        final String host = getHost(urlOrHost.trim()).toLowerCase();
        final String lowerDomain = domain.trim().toLowerCase();
        if (host.length() == 0 || lowerDomain.length() == 0) {
            return false;
        }
        return host.equals(lowerDomain)
                || (host.endsWith(lowerDomain) && host.charAt(host.length() - lowerDomain.length() - 1) == '.');
    }

    private static String getHost(String url) {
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
            return close < 0 ? url.substring(start, end) : url.substring(start + 1, close);
        }
        final int portStart = url.indexOf(':', start);
        if (portStart >= 0 && portStart < end) {
            end = portStart;
        }
        return url.substring(start, end);
    }
}
