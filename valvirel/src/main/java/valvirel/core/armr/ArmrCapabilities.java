package valvirel.core.armr;

import renlera.api.core.ArmrVersion;

/**
 * The ARMR language versions this agent accepts; installed in {@link ArmrSupport}.
 */
public interface ArmrCapabilities {

    /**
     * The newest ARMR version supported; internal rules are built for it.
     */
    ArmrVersion getLatestSupportedVersion();

    /**
     * True if rules requiring the given version can be applied.
     */
    boolean isSupportedVersion(ArmrVersion version);
}
