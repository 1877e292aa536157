/*
 * Concrete ARMR info that keeps the rule-type models handed in by its creator and lazily parses
 * the supported versions from the ARMR-Language-Versions-Supported manifest value. The value is
 * split by StringUtils.csvToList into major.minor entries, and the result is cached once the parse
 * succeeds.
 */
package obnonex;

import java.util.List;

import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;
import obnonex.utils.StringUtils;

public class ArmrInfoImpl extends ArmrInfo {

    private static final Logger logger = Logger.getInstance();

    /** list of the all rule types available for the secure and enterprise modes */
    static final String[] ALL_ARMR_RULE_TYPES = {
            "dns",
            "filesystem",
            "http",
            "library",
            "marshal",
            "patch",
            "process",
            "sanitization",
            "socket",
            "sql"
    };

    private int[][] versions;
    private String[] models;

    ArmrInfoImpl(final String[] models) {
        this.models = models;
    }


    /**
     * Returns list of ARMR versions supported by this Container.
     * Versions are provided as 2-element arrays, where first
     * element represents major version, second element minor
     * version.
     *
     */
    @Override
    public int[][] getVersions() {
        // On failure versions stays null, so the next call retries the parse and logs the severe
        // message again.
        if (versions == null) {
            try {
                final String armrVersionString = (String) Configuration.getValvirelJarManifestValues().get("ARMR-Language-Versions-Supported");
                final List<String> armrVersionsList = StringUtils.csvToList(armrVersionString);
                // Filled in a temporary array so that a failure partway never leaves a partial
                // result in versions.
                int[][] versionsTmp = new int[armrVersionsList.size()][];
                for (int i = 0; i < armrVersionsList.size(); i++) {
                    String version = armrVersionsList.get(i);
                    String[] versionAndRevision = version.split("[.]");
                    // An entry like "1.2.3" or "4" throws here; non-numeric parts throw from
                    // parseInt; both land in the catch below.
                    if (versionAndRevision.length != 2) {
                        throw new IllegalStateException();
                    }
                    versionsTmp[i] = new int[]{Integer.parseInt(versionAndRevision[0]), Integer.parseInt(versionAndRevision[1])};
                }
                versions = versionsTmp;
            } catch (Exception e) {
                logger.severe("Unable to provide ARMR version information to the Management Console");
            }
        }
        return versions;
    }


    @Override
    public String[] getModels() {
        return models;
    }
}
