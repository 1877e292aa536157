/*
 * Value object for a rule's embedded code: its language constant, import list and source text. The
 * three fields are compared one by one, so reloaded rules with identical code match.
 */
package renlera.impl.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrCode;

import valvirel.core.utils.ObjectsUtils;

public final class ArmrCodeImpl implements ArmrCode {

    private final ArmrConstant language;
    private final ArmrList imports;
    private final ArmrString sourceCode;

    public ArmrCodeImpl(ArmrConstant language, ArmrList imports, ArmrString sourceCode) {
        this.language = language;
        this.imports = imports;
        this.sourceCode = sourceCode;
    }

    @Override
    public ArmrList getImports() {
        return imports;
    }

    @Override
    public ArmrConstant getLanguage() {
        return language;
    }

    @Override
    public ArmrString getSourceCode() {
        return sourceCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ArmrCodeImpl)) {
            return false;
        }
        ArmrCodeImpl that = (ArmrCodeImpl) obj;
        // Language and source text are dereferenced directly and must be non-null on this side,
        // while imports go through ObjectsUtils.equals. instanceof is enough here because the
        // class is final.
        return language.equals(that.language) && ObjectsUtils.equals(imports, that.imports)
                && sourceCode.equals(that.sourceCode);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(language, imports, sourceCode);
    }
}
