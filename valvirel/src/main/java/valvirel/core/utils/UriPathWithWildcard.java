/*
 * Pairs a literal path with a wildcard location and serves both as a matcher and as a key compared
 * by value. match tests an input against the path in the way the location implies. equals and
 * hashCode cover both fields, and the hash is computed once in the constructor.
 */
package valvirel.core.utils;

import drlvm.unsafe.Inaccessible;

/**
 * Represents a URI Path with zero or one Wildcard.
 * The wildcard position is encoded in {@link #wildcardLocation}.
 */
@Inaccessible
class UriPathWithWildcard {

    private final String uriPath;
    private final UriWildcardLocation wildcardLocation;
    private final int hashCode;

    UriPathWithWildcard(String uriPath, UriWildcardLocation wildcardLocation) {

        if (uriPath == null) {
            throw new NullPointerException("uriPath should never be null");
        }

        if (wildcardLocation == null) {
            throw new NullPointerException("wildcardLocation should never be null");
        }

        this.uriPath = uriPath;
        this.wildcardLocation = wildcardLocation;
        // Caching is valid because both fields are final, non-null and of immutable types.
        this.hashCode = ObjectsUtils.hash(uriPath, wildcardLocation);
    }

    public String getUriPath() {
        return uriPath;
    }

    public UriWildcardLocation getWildcardLocation() {
        return wildcardLocation;
    }

    boolean match(String input) {

        // Null or empty input never matches, even for WILDCARD_ONLY.
        if (StringUtils.isNullOrEmpty(input)) {
            return false;
        }

        switch (wildcardLocation) {
            case WILDCARD_ONLY:
                return true;
            case PREFIX:
                // The wildcard leads, so the input must end with the path, e.g. path "/b" matches
                // "/a/b".
                return input.endsWith(uriPath);
            case SUFFIX:
                return input.startsWith(uriPath);
            case BOTH:
                // With wildcards on both sides, the path may occur anywhere in the input.
                return input.contains(uriPath);
            default:
                // NONE, or any other location, requires exact equality.
                return input.equals(uriPath);
        }
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof UriPathWithWildcard)) {
            return false;
        }

        UriPathWithWildcard uriPathWithWildcardObj = (UriPathWithWildcard) obj;
        return ObjectsUtils.equals(this.wildcardLocation, uriPathWithWildcardObj.wildcardLocation)
                && ObjectsUtils.equals(this.uriPath, uriPathWithWildcardObj.uriPath);
    }

}
