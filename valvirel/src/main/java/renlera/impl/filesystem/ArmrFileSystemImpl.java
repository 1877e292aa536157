/*
 * Holds the parts of a filesystem rule on top of the shared rule data, which goes to the
 * actionable rule base with the FILESYSTEM type. These parts are the operation, its paths, the
 * relative and absolute traversal flags and the data inputs. Each field is set once in the
 * constructor and returned as is by its getter, with no checks or copies. Whatever the caller
 * passes, including null, is what the getters return. ownValues returns all five own fields in a
 * fixed order.
 */
package renlera.impl.filesystem;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.impl.core.ArmrActionableRuleImpl;

/**
 * A {@code filesystem} rule: {@code read(...)} or {@code write(...)} paths, or {@code traversal(...)} of paths from {@code input(...)}.
 */
public final class ArmrFileSystemImpl extends ArmrActionableRuleImpl implements ArmrFileSystem {

    private final ArmrFileSystemOperation operation;
    private final ArmrList paths;
    private final ArmrBoolean onPathTraversalRelative;
    private final ArmrBoolean onPathTraversalAbsolute;
    private final ArmrList dataInputs;

    /**
     * The paths, traversal flags and inputs are separate arguments, and nothing here checks that
     * they fit the chosen operation.
     */
    public ArmrFileSystemImpl(ArmrString appName, ArmrString ruleName, ArmrFileSystemOperation operation, ArmrList paths, ArmrBoolean onPathTraversalRelative, ArmrBoolean onPathTraversalAbsolute, ArmrList dataInputs, ArmrAction action, ArmrList targetOSList, ArmrMetadata metadata) {
        super(ArmrRuleType.FILESYSTEM, appName, ruleName, action, targetOSList, metadata);
        this.operation = operation;
        this.paths = paths;
        this.onPathTraversalRelative = onPathTraversalRelative;
        this.onPathTraversalAbsolute = onPathTraversalAbsolute;
        this.dataInputs = dataInputs;
    }

    @Override
    public ArmrFileSystemOperation getOperation() {
        return operation;
    }

    @Override
    public ArmrList getPaths() {
        return paths;
    }

    @Override
    public ArmrBoolean onPathTraversalRelative() {
        return onPathTraversalRelative;
    }

    @Override
    public ArmrBoolean onPathTraversalAbsolute() {
        return onPathTraversalAbsolute;
    }

    @Override
    public ArmrList getDataInputs() {
        return dataInputs;
    }

    @Override
    protected Object[] ownValues() {
        return new Object[]{operation, paths, onPathTraversalRelative, onPathTraversalAbsolute, dataInputs};
    }
}
