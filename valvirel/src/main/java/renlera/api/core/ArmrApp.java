package renlera.api.core;

import renlera.api.ArmrInteger;
import renlera.api.ArmrString;

/**
 * An app of a rules file: {@code app("name", version: 1): requires(version: 2.6) ... end app}.
 */
public interface ArmrApp {
    ArmrRuleIterator getRuleIterator();

    /**
     * Returns the ARMR language version the app is written in.
     */
    ArmrVersion getRequiredVersion();

    ArmrString getAppName();

    /**
     * The app's own integer version, separate from the language version that getRequiredVersion
     * returns.
     */
    ArmrInteger getAppVersion();

    ArmrMetadata getMetadata();
}
