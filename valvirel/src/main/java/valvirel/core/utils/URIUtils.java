/*
 * Checks and transforms URI path patterns that may carry an unescaped '*' wildcard at the start,
 * the end, or both. validateUriPathWildcards rejects patterns whose wildcards sit elsewhere.
 * findWildcardLocation classifies where they sit, and extractUriPathWithoutWildcards strips them
 * to match that classification, then unescapes the rest. Whether a '*' is escaped is decided by
 * StringUtils.isCharEscapedAtIndex.
 */
package valvirel.core.utils;

import java.net.URI;
import java.net.URISyntaxException;

public class URIUtils {

    private static final String ROOT_PATH = "/";
    private static final char ARMR_WILDCARD_CHARACTER = '*';
    public static final String ARMR_WILDCARD = String.valueOf(ARMR_WILDCARD_CHARACTER);

    public static boolean isValidAbsoluteURIPath(String path) {
        // A leading slash is required, plus a URI that has a path and nothing else; e.g. "/a/b"
        // passes, while "/a?x=1" fails on its query.
        return path.startsWith(ROOT_PATH) && isValidURIPath(path);
    }

    public static boolean isValidURIPath(String path) {
        try {
            URI uri = new URI(path);
            return isURIOnlyContextPath(uri);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private static boolean isURIOnlyContextPath(URI uri) {
        // Only null checks are made here: any scheme, authority, query or fragment disqualifies
        // the URI.
        return uri != null && uri.getRawPath() != null && uri.getScheme() == null && uri.getRawAuthority() == null && uri.getRawFragment() == null && uri.getRawQuery() == null;
    }

    public static boolean validateUriPathWildcards(String uriPath) {
        int indexOfFirstWildcard = -1;
        for (int i = uriPath.indexOf(ARMR_WILDCARD); i >= 0; i = uriPath.indexOf(ARMR_WILDCARD, i + 1)) {
            if (!StringUtils.isCharEscapedAtIndex(uriPath, i)) {
                // An unescaped wildcard may sit only at index 0 or the last index. A trailing one
                // directly after the leading one is rejected, e.g. "**" fails at i=1 while "*a*"
                // passes.
                if (i == 0) {
                    indexOfFirstWildcard = i;
                } else if (i != uriPath.length() - 1) {
                    return false;
                } else if (i == indexOfFirstWildcard + 1) {
                    return false;
                }
            }
        }
        return true;
    }

    public static UriWildcardLocation findWildcardLocation(String uriPathWithWildcard) {
        UriWildcardLocation result = UriWildcardLocation.NONE;
        for (int i = uriPathWithWildcard.indexOf(ARMR_WILDCARD);
             i >= 0;
             i = uriPathWithWildcard.indexOf(ARMR_WILDCARD, i + 1)) {
            if (!StringUtils.isCharEscapedAtIndex(uriPathWithWildcard, i)) {
                // For example, "*" gives WILDCARD_ONLY, "*a" PREFIX, "a*" SUFFIX and "*a*" BOTH,
                // while a middle wildcard such as "a*b" is passed over and yields NONE.
                if (i == 0) {
                    if (uriPathWithWildcard.length() == 1) {
                        return UriWildcardLocation.WILDCARD_ONLY;
                    } else {
                        result = UriWildcardLocation.PREFIX;
                    }
                } else if (i == uriPathWithWildcard.length() - 1) {
                    return result == UriWildcardLocation.PREFIX
                            ? UriWildcardLocation.BOTH
                            : UriWildcardLocation.SUFFIX;
                }
            }
        }
        return result;
    }

    public static String extractUriPathWithoutWildcards(String uriPath, UriWildcardLocation wildcardLocation) {
        String result = uriPath;

        switch (wildcardLocation) {
            case WILDCARD_ONLY:
                // Nothing literal remains once the lone wildcard is removed, so no unescaping is
                // needed.
                return "";
            case PREFIX:
                result = uriPath.substring(1);
                break;
            case SUFFIX:
                result = uriPath.substring(0, uriPath.length() - 1);
                break;
            case BOTH:
                result = uriPath.substring(1, uriPath.length() - 1);
                break;
        }

        // Each backslash-star pair becomes '*', then each double backslash becomes
        // StringUtils.ESCAPE_CHARACTER_STRING; e.g. PREFIX on "*a\*" strips to "a\*" and returns
        // "a*".
        return result.replace('\\' + ARMR_WILDCARD, ARMR_WILDCARD)
                .replace("\\\\", StringUtils.ESCAPE_CHARACTER_STRING);
    }

}
