package valvirel.core.armr;

import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleIterator;
import renlera.api.core.ArmrVersion;
import renlera.java.ArmrPrimitives;
import renlera.java.builder.ArmrMetadataBuilder;

import java.util.List;

import valvirel.core.SingletonGuard;
import valvirel.core.config.BuiltInSelfTest;

public final class ArmrSupport {

    public static final ArmrMetadata EMPTY_METADATA =
        new ArmrMetadataBuilder().createArmrObject();

    /**
     * Requires that {@link #install} be called separately before {@link #getArmrCapabilities} is used.
     *
     * @see ArmrCapabilities
     */
    private static ArmrCapabilities armrCapabilities;

    /**
     * Not instantiable. Everything is static.
     */
    private ArmrSupport() {}

    /**
     * Sets the default implementation of {@link ArmrCapabilities}.
     */
    public static void init() {
        // Calling init after another install (or twice) goes to
        // SingletonGuard.onAttemptToSetAgain.
        install(new ArmrCapabilitiesAgentReflectionImpl());
    }

    /**
     * @return the installed instance.
     */
    public static ArmrCapabilities getArmrCapabilities() {
        // Callers must install first; otherwise SingletonGuard reports the missing setup, and if
        // it returns, null is returned.
        if (armrCapabilities == null) {
            SingletonGuard.onNeverInitialized(BuiltInSelfTest.ARMR, "ArmrCapabilities not configured");
        }
        return armrCapabilities;
    }

    public static void install(ArmrCapabilities armrCapabilities) {
        // The capabilities are meant to be set once per process; a second install is reported to
        // SingletonGuard before it overwrites the field.
        if (ArmrSupport.armrCapabilities != null) {
            SingletonGuard.onAttemptToSetAgain(BuiltInSelfTest.ARMR, "ArmrCapabilities already loaded");
        }
        ArmrSupport.armrCapabilities = armrCapabilities;
    }

    /**
     * Makes app for an internal rule that does not come from an actual ARMR file.
     *
     * @param appName name of the app to make an entity for.
     *
     * @return the made entity.
     */
    public static ArmrApp makeInternalArmrApp(final String appName) {
        return new ArmrApp() {
            // Internal apps have no rule file behind them, so there are no rules to iterate.
            public ArmrRuleIterator getRuleIterator() {
                return null;
            }

            public ArmrVersion getRequiredVersion() {
                // Resolved on each call, so this needs capabilities installed at call time, not
                // when the app is made.
                return getArmrCapabilities().getLatestSupportedVersion();
            }

            public ArmrString getAppName() {
                return ArmrPrimitives.newArmrString(appName);
            }

            public ArmrInteger getAppVersion() {
                return ArmrPrimitives.newArmrInteger(1);
            }

            public ArmrMetadata getMetadata() {
                return EMPTY_METADATA;
            }
        };
    }

    public static ArmrList listOfStringsToArmrListOfArmrStrings(List<String> strings) {
        // Null and empty input both map to the shared ArmrList.EMPTY rather than a new list.
        if ((strings == null) || (strings.size() == 0)) {
            return ArmrList.EMPTY;
        }

        ArmrObject[] pathObjects = new ArmrObject[strings.size()];
        for (int i = 0; i < strings.size(); ++i) {
            pathObjects[i] = ArmrPrimitives.newArmrString(strings.get(i));
        }
        return ArmrPrimitives.newArmrList(pathObjects);
    }
}
