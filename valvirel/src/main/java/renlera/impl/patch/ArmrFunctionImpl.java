/*
 * An immutable value holding the function a patch targets and its optional checksums list.
 * ArmrPatchValidator2_0 builds it with checksums left null when the rule gives none. Equality and
 * hashing use both fields.
 */
package renlera.impl.patch;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.patch.ArmrFunction;

import valvirel.core.utils.ObjectsUtils;

public final class ArmrFunctionImpl implements ArmrFunction {

    private final ArmrString functionName;
    private final ArmrList checksums;

    public ArmrFunctionImpl(ArmrString functionName, ArmrList checksums) {
        this.functionName = functionName;
        this.checksums = checksums;
    }

    @Override
    public ArmrString getFunctionName() {
        return functionName;
    }

    @Override
    public ArmrList getChecksums() {
        return checksums;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ArmrFunctionImpl)) {
            return false;
        }
        ArmrFunctionImpl that = (ArmrFunctionImpl) obj;
        // Only functionName is dereferenced directly; checksums, which may be null, goes through
        // ObjectsUtils.
        return functionName.equals(that.functionName) && ObjectsUtils.equals(checksums, that.checksums);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(functionName, checksums);
    }

    @Override
    public String toString() {
        // Prints only the function name, without the checksums.
        return functionName.toString();
    }
}
