/*
 * Works out which ARMR language versions the running agent supports by calling a static
 * no-argument method on a class loaded by name, then keeps that set and the newest version at or
 * above 2.7. All work happens once in the constructor, and the two query methods only read the
 * final fields afterwards. Any throwable while loading or invoking goes to
 * BuiltInSelfTest.ARMR.failIfEnabled; if that returns, the set stays empty, isSupportedVersion
 * answers false for every version, and the latest version stays 2.7.
 */
package valvirel.core.armr;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrVersion;
import renlera.java.ArmrPrimitives;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ReflectionUtils;

public class ArmrCapabilitiesAgentReflectionImpl implements ArmrCapabilities {

    private static final String AGENT_ARMR_INFO_CLASS_NAME = "obnonex.ArmrInfo";
    private static final String AGENT_ARMR_INFO_METHOD_NAME = "getArmrVersions";

    private final ArmrVersion latestSupportedVersion;
    private final Set<ArmrVersion> supportedVersions;


    ArmrCapabilitiesAgentReflectionImpl() {
        Set<ArmrVersion> armrVersions = Collections.emptySet();
        try {
            armrVersions = parseSupportedArmrVersions(readArmrVersions());
        } catch (java.lang.Throwable t) {
            BuiltInSelfTest.ARMR.failIfEnabled(t, "ARMR-Language-Versions-Supported were not found");
        }
        this.supportedVersions = armrVersions;

        // find latest supported version
        ArmrVersion armrVersion = ArmrPrimitives.newArmrVersion(2, 7);
        // Keeps a running maximum, so HashSet iteration order does not matter: with {2.6, 2.8,
        // 3.0} the result is 3.0, and with only {2.6}, or none, it stays at the 2.7 starting
        // value, which then need not be in the set.
        for (ArmrVersion supportedArmrVersion : supportedVersions) {
            if (supportedArmrVersion.greaterOrEqualThan(armrVersion) == ArmrBoolean.TRUE) {
                armrVersion = supportedArmrVersion;
            }
        }
        this.latestSupportedVersion = armrVersion;
    }

    @Override
    public ArmrVersion getLatestSupportedVersion() {
        return this.latestSupportedVersion;
    }

    @Override
    public boolean isSupportedVersion(ArmrVersion version) {
        return this.supportedVersions.contains(version);
    }

    /**
     * Each inner array is read as [major, minor] and extra elements are ignored; an inner array
     * shorter than two throws ArrayIndexOutOfBoundsException, which the constructor's Throwable
     * catch absorbs.
     */
    private static Set<ArmrVersion> parseSupportedArmrVersions(int[][] armrVersions) {
        Set<ArmrVersion> newSupportedArmrVersions = new HashSet<>();
        for (int[] versionAsMajorAndMinor : armrVersions) {
            newSupportedArmrVersions.add(ArmrPrimitives.newArmrVersion(versionAsMajorAndMinor[0], versionAsMajorAndMinor[1]));
        }
        return newSupportedArmrVersions;
    }

    /**
     * @return a two dimensional array with the first element being the major version number and the second element
     *         being the minor version number
     */
    private static int[][] readArmrVersions() throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // A null loader means the bootstrap class loader, and false skips static initialisation of
        // the class before the static method is invoked with a null receiver.
        final Class<?> agentInfoClass = Class.forName(AGENT_ARMR_INFO_CLASS_NAME, false, null);
        return (int[][]) ReflectionUtils.getDeclaredMethodUnsafe(
                agentInfoClass,
                AGENT_ARMR_INFO_METHOD_NAME,
                ReflectionUtils.NO_ARGUMENT_TYPES
        ).invoke(null, ReflectionUtils.EMPTY_ARGS);
    }

}
