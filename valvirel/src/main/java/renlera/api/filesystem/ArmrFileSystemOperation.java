package renlera.api.filesystem;

import renlera.api.ArmrConstant;
import renlera.api.constants.ArmrFileSystemConstants;
import renlera.java.ArmrPrimitives;

/**
 * The file operation of a filesystem rule, named by its declaration; NOOP for rules that declare
 * neither {@code read} nor {@code write}.
 */
public enum ArmrFileSystemOperation {
    READ(ArmrFileSystemConstants.READ_KEY),
    WRITE(ArmrFileSystemConstants.WRITE_KEY),
    /**
     * NOOP has no word in ArmrFileSystemConstants; its name is made here and matches neither the
     * read nor the write word.
     */
    NOOP(ArmrPrimitives.newArmrConstant("noop"));

    private final ArmrConstant name;

    ArmrFileSystemOperation(ArmrConstant name) {
        this.name = name;
    }

    public ArmrConstant getName() {
        return name;
    }
}
