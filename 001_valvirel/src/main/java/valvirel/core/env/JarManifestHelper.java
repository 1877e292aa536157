package valvirel.core.env;

import java.io.File;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Reads the manifest of the agent's jar (core.jar).
 */
public final class JarManifestHelper {

    private static final String UNKNOWN_VERSION = "unknown";

    private static String implementationVersion;

    private JarManifestHelper() {
    }

    /**
     * @return the Implementation-Version of core.jar, or "unknown"
     */
    public static synchronized String getImplementationVersion() {
        if (implementationVersion == null) {
            String version = null;
            if (Environment.isInstalled()) {
                final File jar = Environment.getEnvironment().getAgentJarFile();
                if (jar != null && jar.isFile()) {
                    try {
                        final JarFile jarFile = new JarFile(jar);
                        try {
                            final Manifest manifest = jarFile.getManifest();
                            if (manifest != null) {
                                version = manifest.getMainAttributes().getValue("Implementation-Version");
                            }
                        } finally {
                            jarFile.close();
                        }
                    } catch (Exception e) {
                        // the version stays unknown
                    }
                }
            }
            if (version == null) {
                version = JarManifestHelper.class.getPackage().getImplementationVersion();
            }
            implementationVersion = version != null ? version : UNKNOWN_VERSION;
        }
        return implementationVersion;
    }
}
