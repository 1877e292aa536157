/*
 * Collects the parts of a sanitization rule and builds an ArmrSanitizationImpl from them. Setters
 * overwrite one field each and return the builder for chaining. Only the URI path list has a
 * default, so the ignore and undetermined parts reach the rule as null unless set.
 */
package renlera.java.builder;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrMetadata;
import renlera.api.sanitization.ArmrIgnore;
import renlera.api.sanitization.ArmrSanitization;
import renlera.api.sanitization.ArmrUndetermined;
import renlera.impl.sanitization.ArmrSanitizationImpl;

/**
 * Fluent builder for sanitization rules.
 */
public class ArmrSanitizationBuilder implements ArmrRuleBuilder<ArmrSanitization> {

    private ArmrString ruleName;
    private ArmrIgnore ignore;
    /**
     * Starts empty, so a rule built without addUriPaths gets an empty list rather than null.
     */
    private ArmrList uriPaths = ArmrList.EMPTY;
    private ArmrUndetermined undetermined;
    private ArmrAction action;
    private ArmrList targetOSList;
    private ArmrMetadata metadata;

    @Override
    public ArmrSanitization createArmrRule(ArmrString appName) {
        // Passes the current fields in the constructor's order: ignore, paths, undetermined, then
        // action, OS list and metadata.
        return new ArmrSanitizationImpl(appName, ruleName, ignore, uriPaths, undetermined, action, targetOSList, metadata);
    }

    @Override
    public ArmrSanitizationBuilder addRuleName(ArmrString ruleName) {
        this.ruleName = ruleName;
        return this;
    }

    @Override
    public ArmrSanitizationBuilder addCode(ArmrCode code) {
        // sanitization rules have no code.
        return this;
    }

    @Override
    public ArmrSanitizationBuilder addAction(ArmrAction action) {
        this.action = action;
        return this;
    }

    @Override
    public ArmrSanitizationBuilder addTargetOSList(ArmrList targetOSList) {
        this.targetOSList = targetOSList;
        return this;
    }

    @Override
    public ArmrSanitizationBuilder addMetadata(ArmrMetadata metadata) {
        this.metadata = metadata;
        return this;
    }

    /**
     * Keeps only the object from the last call.
     */
    public ArmrSanitizationBuilder addIgnore(ArmrIgnore ignore) {
        this.ignore = ignore;
        return this;
    }

    /**
     * Replaces the whole list; passing null overrides the empty default.
     */
    public ArmrSanitizationBuilder addUriPaths(ArmrList uriPaths) {
        this.uriPaths = uriPaths;
        return this;
    }

    /**
     * Keeps only the object from the last call.
     */
    public ArmrSanitizationBuilder addUndetermined(ArmrUndetermined undetermined) {
        this.undetermined = undetermined;
        return this;
    }
}
