package valvirel.core.env;

/**
 * Reads the manifest of the agent's jar (core.jar).
 */
public final class JarManifestHelper {

    private static final String UNKNOWN_VERSION = "unknown";

    private JarManifestHelper() {
    }

    /**
     * @return the Implementation-Version of core.jar, as its class loader read it from the
     *         manifest, or "unknown"
     */
    public static String getImplementationVersion() {
        // Null when the manifest has no Implementation-Version attribute, in which case "unknown"
        // is returned.
        final String version = JarManifestHelper.class.getPackage().getImplementationVersion();
        return version != null ? version : UNKNOWN_VERSION;
    }
}
