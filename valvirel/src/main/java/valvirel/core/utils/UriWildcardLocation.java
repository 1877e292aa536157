package valvirel.core.utils;

/**
 * Where the single ARMR wildcard stands in a URI path, as found by
 * {@link URIUtils#findWildcardLocation(String)}.
 */
public enum UriWildcardLocation {
    /**
     * No wildcard: the path must be equal.
     */
    NONE,
    /**
     * Leading wildcard ("*" + path): the path must end the input.
     */
    PREFIX,
    /**
     * Trailing wildcard (path + "*"): the path must start the input.
     */
    SUFFIX,
    /**
     * Leading and trailing wildcard: the path must be contained in the input.
     */
    BOTH,
    /**
     * A lone "*": every path matches.
     */
    WILDCARD_ONLY;

    /**
     * True when the path does not start with a wildcard, so it stands from the beginning of the
     * URI (NONE and SUFFIX).
     */
    public boolean isNotPrefix() {
        // PREFIX, BOTH and WILDCARD_ONLY return false, so a lone "*" does not count as anchored at
        // the start.
        return this == NONE || this == SUFFIX;
    }
}
