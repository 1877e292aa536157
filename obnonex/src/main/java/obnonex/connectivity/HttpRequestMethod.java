package obnonex.connectivity;

/**
 * HTTP request methods used by the agent; {@link #toString()} gives the method name as sent.
 */
public enum HttpRequestMethod {
    /**
     * The constant name is sent as the request method, so renaming a constant changes what goes on
     * the wire.
     */
    GET,
    PUT,
    POST,
    HEAD
}
