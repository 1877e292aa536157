package valvirel.core.utils;

/**
 * File extensions of static web resources (style sheets, scripts, images, fonts, media), whose
 * requests carry no state-changing form and are exempt from CSRF token checks.
 */
public final class MimeTypeUtils {

    /**
     * Lower-case extensions with their leading dot, matched with {@code endsWith} against a
     * lower-cased URI.
     */
    private static final String[] MIME_TYPE_EXTENSIONS = {
            ".css", ".js", ".map",
            ".png", ".jpg", ".jpeg", ".gif", ".bmp", ".ico", ".svg", ".webp", ".tif", ".tiff",
            ".woff", ".woff2", ".ttf", ".otf", ".eot",
            ".mp3", ".mp4", ".ogg", ".wav", ".webm", ".avi", ".mpeg",
    };

    /**
     * No instances; the class only holds the extension table.
     */
    private MimeTypeUtils() {
    }

    public static String[] getMimeTypeArray() {
        // Returns the shared array, not a copy, so writing to it changes the table for every
        // caller.
        return MIME_TYPE_EXTENSIONS;
    }
}
