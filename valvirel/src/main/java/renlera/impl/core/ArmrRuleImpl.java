package renlera.impl.core;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;

import java.util.Arrays;

import valvirel.core.utils.ObjectsUtils;

/**
 * Base of the rule implementations. Rules are values: two rules are equal when they are of the
 * same class, belong to apps of the same name and declare the same things, so the rule storages
 * can tell a reloaded, unchanged rule from a changed one.
 */
public abstract class ArmrRuleImpl implements ArmrRule {

    private final ArmrRuleType ruleType;
    private final ArmrString appName;
    private final ArmrString ruleName;
    private final ArmrList targetOSList;
    private final ArmrMetadata metadata;
    /**
     * Not part of equals or hashCode, so adding a rule to an app does not change its hash or its
     * equality with a reloaded copy.
     */
    private ArmrAppImpl app;

    protected ArmrRuleImpl(ArmrRuleType ruleType, ArmrString appName, ArmrString ruleName,
                           ArmrList targetOSList, ArmrMetadata metadata) {
        this.ruleType = ruleType;
        this.appName = appName;
        this.ruleName = ruleName;
        this.targetOSList = targetOSList;
        // Rules of languages before 2.6 have no metadata declaration.
        this.metadata = metadata == null ? ArmrMetadataImpl.EMPTY : metadata;
    }

    /**
     * Returns the values the subclass declares, for equals and hashCode.
     */
    protected abstract Object[] ownValues();

    /**
     * Package-private: only classes in renlera.impl.core can attach a rule to its app.
     */
    void setApp(ArmrAppImpl app) {
        this.app = app;
    }

    @Override
    public ArmrList getTargetOSList() {
        return targetOSList;
    }

    @Override
    public ArmrRuleType getRuleType() {
        return ruleType;
    }

    @Override
    public ArmrString getRuleName() {
        return ruleName;
    }

    @Override
    public ArmrCode getCode() {
        // No code at this level; returns null unless a subclass overrides it.
        return null;
    }

    /**
     * Returns the app the rule was added to, or null before that.
     */
    @Override
    public ArmrApp getApp() {
        return app;
    }

    @Override
    public ArmrMetadata getMetadata() {
        return metadata;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing classes rather than using instanceof keeps rules of different subclasses
        // unequal even when their declared values match.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        ArmrRuleImpl that = (ArmrRuleImpl) obj;
        // metadata needs no null check, because the constructor replaces a null metadata with
        // ArmrMetadataImpl.EMPTY.
        return ObjectsUtils.equals(appName, that.appName) && ObjectsUtils.equals(ruleName, that.ruleName)
                && ObjectsUtils.equals(targetOSList, that.targetOSList) && metadata.equals(that.metadata)
                && Arrays.equals(ownValues(), that.ownValues());
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode pairs with the Arrays.equals used in equals, so equal value arrays hash
        // alike.
        return ObjectsUtils.hash(ruleType, appName, ruleName, Arrays.hashCode(ownValues()));
    }

    @Override
    public String toString() {
        return ruleType.getName() + "(\"" + ruleName + "\")";
    }
}
