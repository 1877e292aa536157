/*
 * Collects the parts of a library rule and builds an ArmrLibraryImpl from them. Setters overwrite
 * one field each and return the builder for chaining. Only the library list has a default.
 */
package renlera.java.builder;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrMetadata;
import renlera.api.library.ArmrLibrary;
import renlera.impl.library.ArmrLibraryImpl;

/**
 * Fluent builder for library rules.
 */
public class ArmrLibraryBuilder implements ArmrRuleBuilder<ArmrLibrary> {

    private ArmrString ruleName;
    /**
     * Starts empty, so a rule built without addLibraryList gets an empty list, not null.
     */
    private ArmrList libraryList = ArmrList.EMPTY;
    private ArmrAction action;
    private ArmrList targetOSList;
    private ArmrMetadata metadata;

    @Override
    public ArmrLibrary createArmrRule(ArmrString appName) {
        // Unset name, action, OS list and metadata are passed as null.
        return new ArmrLibraryImpl(appName, ruleName, libraryList, action, targetOSList, metadata);
    }

    @Override
    public ArmrLibraryBuilder addRuleName(ArmrString ruleName) {
        this.ruleName = ruleName;
        return this;
    }

    @Override
    public ArmrLibraryBuilder addCode(ArmrCode code) {
        // library rules have no code.
        return this;
    }

    @Override
    public ArmrLibraryBuilder addAction(ArmrAction action) {
        this.action = action;
        return this;
    }

    @Override
    public ArmrLibraryBuilder addTargetOSList(ArmrList targetOSList) {
        this.targetOSList = targetOSList;
        return this;
    }

    @Override
    public ArmrLibraryBuilder addMetadata(ArmrMetadata metadata) {
        this.metadata = metadata;
        return this;
    }

    /**
     * Replaces the whole list; a later call discards an earlier one.
     */
    public ArmrLibraryBuilder addLibraryList(ArmrList libraryList) {
        this.libraryList = libraryList;
        return this;
    }
}
