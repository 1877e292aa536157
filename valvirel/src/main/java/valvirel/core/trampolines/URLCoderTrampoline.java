package valvirel.core.trampolines;

import valvirel.core.recompiler.ExitHookFor;

/**
 * Exit hooks on URL encoding and decoding, so that the result carries the tainting of the text it
 * comes from. Each hook gets the class (the methods are static), the arguments and the result,
 * and returns the result the caller gets.
 */
public abstract class URLCoderTrampoline extends BootstrapTrampoline {
    /**
     * Set by the first subclass constructed.
     */
    private static URLCoderTrampoline impl;

    /**
     * Only the first instance becomes impl; later subclasses are constructed but never called.
     */
    protected URLCoderTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    /**
     * encoded is the JDK's result. Whatever is returned reaches the caller of encode instead, so
     * returning encoded unchanged keeps the normal output.
     */
    protected abstract String URLEncoder_encodeImpl(String s, String charsetName, String encoded);

    protected abstract String URLDecoder_decodeImpl(String s, String charsetName, String decoded);

    protected abstract String ParseUtil_encodePathImpl(String s, boolean flag, String encoded);

    protected abstract String ParseUtil_decodeImpl(String s, String decoded);

    // must remain public
    @ExitHookFor(method = "java/net/URLEncoder.encode(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
    public static String URLEncoder_encode(Object tag, Class cls, String s, String charsetName, String encoded) {
        // No null check: if no subclass has been constructed, this throws NullPointerException out
        // of URLEncoder.encode.
        return impl.URLEncoder_encodeImpl(s, charsetName, encoded);
    }

    @ExitHookFor(method = "java/net/URLDecoder.decode(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
    public static String URLDecoder_decode(Object tag, Class cls, String s, String charsetName, String decoded) {
        return impl.URLDecoder_decodeImpl(s, charsetName, decoded);
    }

    @ExitHookFor(method = "sun/net/www/ParseUtil.encodePath(Ljava/lang/String;Z)Ljava/lang/String;")
    public static String ParseUtil_encodePath(Object tag, Class cls, String s, boolean flag, String encoded) {
        return impl.ParseUtil_encodePathImpl(s, flag, encoded);
    }

    /**
     * ParseUtil.decode takes only the string, so the result directly follows s.
     */
    @ExitHookFor(method = "sun/net/www/ParseUtil.decode(Ljava/lang/String;)Ljava/lang/String;")
    public static String ParseUtil_decode(Object tag, Class cls, String s, String decoded) {
        return impl.ParseUtil_decodeImpl(s, decoded);
    }
}
