/*
 * Holds the parts of a filesystem rule and passes them to ArmrFileSystemImpl when the rule is
 * built. Setters overwrite a field and return the builder for chaining. Several fields start with
 * defaults, so a rule built without calling their setters gets those values instead of null.
 */
package renlera.java.builder;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrMetadata;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.impl.filesystem.ArmrFileSystemImpl;

/**
 * Fluent builder for filesystem rules.
 */
public class ArmrFileSystemBuilder implements ArmrRuleBuilder<ArmrFileSystem> {

    private ArmrString ruleName;
    /**
     * Defaults: operation NOOP, empty path and data input lists, and both path flags FALSE.
     */
    private ArmrFileSystemOperation operation = ArmrFileSystemOperation.NOOP;
    private ArmrList paths = ArmrList.EMPTY;
    private ArmrBoolean onRelativePaths = ArmrBoolean.FALSE;
    private ArmrBoolean onAbsolutePaths = ArmrBoolean.FALSE;
    private ArmrList dataInputs = ArmrList.EMPTY;
    /**
     * These three have no default and stay null until set.
     */
    private ArmrAction action;
    private ArmrList targetOSList;
    private ArmrMetadata metadata;

    @Override
    public ArmrFileSystem createArmrRule(ArmrString appName) {
        // Uses the field values held at this call, defaults included.
        return new ArmrFileSystemImpl(appName, ruleName, operation, paths, onRelativePaths, onAbsolutePaths, dataInputs, action, targetOSList, metadata);
    }

    @Override
    public ArmrFileSystemBuilder addRuleName(ArmrString ruleName) {
        this.ruleName = ruleName;
        return this;
    }

    @Override
    public ArmrFileSystemBuilder addCode(ArmrCode code) {
        // filesystem rules have no code.
        return this;
    }

    @Override
    public ArmrFileSystemBuilder addAction(ArmrAction action) {
        this.action = action;
        return this;
    }

    @Override
    public ArmrFileSystemBuilder addTargetOSList(ArmrList targetOSList) {
        this.targetOSList = targetOSList;
        return this;
    }

    @Override
    public ArmrFileSystemBuilder addMetadata(ArmrMetadata metadata) {
        this.metadata = metadata;
        return this;
    }

    /**
     * Both protect methods only set a flag to TRUE; no method of this builder sets it back to
     * FALSE.
     */
    public ArmrFileSystemBuilder protectOnRelativePaths() {
        this.onRelativePaths = ArmrBoolean.TRUE;
        return this;
    }

    public ArmrFileSystemBuilder protectOnAbsolutePaths() {
        this.onAbsolutePaths = ArmrBoolean.TRUE;
        return this;
    }

    /**
     * Replaces the NOOP default; passing null leaves the operation null.
     */
    public ArmrFileSystemBuilder addFileOperation(ArmrFileSystemOperation operation) {
        this.operation = operation;
        return this;
    }

    /**
     * Replaces the whole list rather than adding to it, so a second call discards the first list.
     */
    public ArmrFileSystemBuilder addFilePaths(ArmrList paths) {
        this.paths = paths;
        return this;
    }

    /**
     * Same replace-not-append rule as the path list.
     */
    public ArmrFileSystemBuilder addDataInputs(ArmrList dataInputs) {
        this.dataInputs = dataInputs;
        return this;
    }
}
