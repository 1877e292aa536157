/*
 * Each constant sets at most one of the two flags, so a status request carries the node
 * fingerprint or the container fingerprint, never both.
 */
package obnonex.controller.messages;

/**
 * How much a node status request tells about the node.
 */
public enum NodeStatusRequestMessageFormat {
    /**
     * MINIMAL sets neither flag, so its request carries no fingerprint.
     */
    MINIMAL(false, false),
    WITH_NODE_FINGERPRINT(true, false),
    WITH_CONTAINER_FINGERPRINT(false, true);

    private final boolean withNodeFingerprint;
    private final boolean withContainerFingerprint;

    NodeStatusRequestMessageFormat(final boolean withNodeFingerprint, final boolean withContainerFingerprint) {
        this.withNodeFingerprint = withNodeFingerprint;
        this.withContainerFingerprint = withContainerFingerprint;
    }

    public boolean isWithNodeFingerprint() {
        return withNodeFingerprint;
    }

    public boolean isWithContainerFingerprint() {
        return withContainerFingerprint;
    }
}
