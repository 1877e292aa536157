package renlera.api.filesystem;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

/**
 * Represents a {@code file_sys} rule
 */
public interface ArmrFileSystem extends ArmrActionableRule, ArmrDataInputsRule {
    /**
     * Returns the type of operation requested by this rule
     */
    ArmrFileSystemOperation getOperation();
    /**
     * Flags for relative and absolute path traversal.
     */
    ArmrBoolean onPathTraversalRelative();
    ArmrBoolean onPathTraversalAbsolute();
    /**
     * Returns the paths this rule applies to.
     */
    ArmrList getPaths();
}
