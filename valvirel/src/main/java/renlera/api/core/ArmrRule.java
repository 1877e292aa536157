package renlera.api.core;

import renlera.api.ArmrList;
import renlera.api.ArmrString;

/**
 * A rule of an ARMR app, such as {@code filesystem("name"): ... end filesystem}.
 */
public interface ArmrRule {
    /**
     * Returns the operating systems the rule applies to; {@code [any]} for all of them.
     */
    ArmrList getTargetOSList();

    ArmrRuleType getRuleType();

    /**
     * The quoted name after the keyword, e.g. "name" in filesystem("name").
     */
    ArmrString getRuleName();

    /**
     * Returns the code block of the rule, or null for rules without code.
     */
    ArmrCode getCode();

    /**
     * Returns the app that declares the rule.
     */
    ArmrApp getApp();

    /**
     * The rule's own metadata; the app's is reached through ArmrApp.getMetadata.
     */
    ArmrMetadata getMetadata();
}
