package valvirel.core.jaf.csrf;

import drlvm.unsafe.Inaccessible;

@Inaccessible
public enum CSRFHttpMethod {

    /** The GET HTTP method. */
    GET("_OBNONEX_GET_CSRF_TOKEN"),

    /** The POST HTTP method. */
    POST("_OBNONEX_POST_CSRF_TOKEN"),

    /** For method names not understood by the CSRF
     * injection and validation. */
    UNIDENTIFIED("");

    /** Token keys representing all the supported HTTP methods */
    public static final String[] TOKEN_KEYS = new String[] { GET.tokenKey(), POST.tokenKey() };

    private String tokenKey;

    /**
     * The key is the session attribute name under which this method's token is kept; UNIDENTIFIED
     * has an empty key and is left out of TOKEN_KEYS.
     */
    private CSRFHttpMethod(String tokenKey) {
        this.tokenKey = tokenKey;
    }

    /**
     * Returns the key used to place the token in the session.
     *
     * @return the token key
     */
    public String tokenKey() {
        return tokenKey;
    }

    /**
     * Resolves the given method string to a known <code>CSRFHttpMethod</code>.
     *
     * @param method the method string
     * @return the resolved method, or <code>UNIDENTIFIED</code> for unknown methods
     */
    public static CSRFHttpMethod resolve(String method) {
        // Matching ignores case, so "post" and "Post" both resolve to POST; null and every other
        // name fall through to UNIDENTIFIED.
        if (method != null) {
            if (GET.name().equalsIgnoreCase(method)) return GET;
            if (POST.name().equalsIgnoreCase(method)) return POST;
        }
        return UNIDENTIFIED;
    }

    /**
     * Indicates whether or not the method is supported by the CSRF
     * injection features.
     * @return <code>true</code> if the method is supported, false otherwise
     */
    public boolean isSupported() {
        return this != UNIDENTIFIED;
    }

    /**
     * Indicates whether or not the method is supported by the CSRF
     * injection features.
     *
     * @param methodName the method name
     * @return <code>true</code> if the method is supported, false otherwise
     */
    public static boolean isSupported(String methodName) {
        return resolve(methodName) != UNIDENTIFIED;
    }
}
