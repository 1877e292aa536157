package valvirel.core.security.xml;

/**
 * An XML component (DTD or entity) whose content may come from an external resource named by a
 * SYSTEM or PUBLIC identifier.
 */
public interface Externable {

    /**
     * Where the content comes from (internal, SYSTEM or PUBLIC with its URI).
     */
    Source getSource();
}
