package obnonex.safezone;

/**
 * Enumeration of the supported launch modes of the replica.
 */
public enum LaunchMode {

    /**
     * The order of the constants fixes their ordinal values.
     */
    JNI,

    ADVANCED,

    LEGACY;

}
