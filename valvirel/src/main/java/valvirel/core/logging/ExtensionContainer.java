package valvirel.core.logging;

/**
 * Represents a data structure that contains list of extensions ({@code key, value} pairs) represented in the CEF
 * extension format ({@code key=value}). Applications can have different data structures to store extensions in. This
 * class allows valvirel runtime to know how to write ({@code key, value} pairs to the given application's data
 * structures.
 */
public abstract class ExtensionContainer {

    /**
     * Shared no-op container for events that carry no extensions.
     */
    public static final ExtensionContainer EMPTY = new ExtensionContainer() {

        @Override
        public void writeTo(CefEvent event) {
        }
    };

    public abstract void writeTo(CefEvent event);
}
