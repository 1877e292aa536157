/*
 * Wraps the token sent in the X-WTK-Token header and stores it with a "Bearer " prefix. A shared
 * NONE instance stands for no token.
 */
package obnonex.connectivity.aws;

import obnonex.utils.StringUtils;

public class JsonWebToken {

    static final String HTTP_HEADER_NAME = "X-WTK-Token";
    public static final JsonWebToken NONE  = new JsonWebToken();

    private final String value;

    public static JsonWebToken makeFromValue(final String homePageResponseTokenValue) {
        // A blank input returns the shared NONE instead of a new object, so isPresent can compare
        // against it.
        if (StringUtils.isBlank(homePageResponseTokenValue)) return NONE;
        return new JsonWebToken(homePageResponseTokenValue);
    }

    private JsonWebToken() {
        this.value = "";
    }

    private JsonWebToken(String shortValue) {
        this.value = fullWebTokenValue(shortValue);
    }

    public boolean isPresent() {
        // equals is inherited from Object, so this is an identity check, and only NONE reports
        // absent.
        return !NONE.equals(this);
    }

    public String getValue() {
        return this.value;
    }

    private static String fullWebTokenValue(final String webTokenValue) {
        return "Bearer " + webTokenValue;
    }

}
