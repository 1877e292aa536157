/*
 * Holds a validate declaration: the kind of input it checks, the named targets, the built-in
 * matchers and an optional regex. Equality, the hash and the text all cover all four fields, and
 * the regex may be absent.
 */
package renlera.impl.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.http.ArmrHttpValidationType;
import renlera.api.http.ArmrInputValidation;

import valvirel.core.utils.ObjectsUtils;

public final class ArmrInputValidationImpl implements ArmrInputValidation {

    private final ArmrHttpValidationType type;
    private final ArmrList targets;
    private final ArmrList builtInMatchers;
    /**
     * Null when the declaration has no {@code regex}.
     */
    private final ArmrString regexPattern;

    public ArmrInputValidationImpl(ArmrHttpValidationType type, ArmrList targets, ArmrList builtInMatchers,
                                   ArmrString regexPattern) {
        this.type = type;
        this.targets = targets;
        this.builtInMatchers = builtInMatchers;
        this.regexPattern = regexPattern;
    }

    @Override
    public ArmrList getTargets() {
        return targets;
    }

    @Override
    public ArmrHttpValidationType getType() {
        return type;
    }

    @Override
    public ArmrList getBuiltInMatchers() {
        return builtInMatchers;
    }

    @Override
    public ArmrBoolean hasRegexPattern() {
        // The flag comes from the null check, so a declaration without a regex answers FALSE
        // without a separate field.
        return ArmrBoolean.valueOf(regexPattern != null);
    }

    @Override
    public ArmrString getRegexPattern() {
        return regexPattern;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ArmrInputValidationImpl)) {
            return false;
        }
        ArmrInputValidationImpl that = (ArmrInputValidationImpl) obj;
        // The type is compared by identity because it is an enum constant. Only regexPattern goes
        // through ObjectsUtils, since it alone may be null; the other fields are called directly.
        return type == that.type && targets.equals(that.targets) && builtInMatchers.equals(that.builtInMatchers)
                && ObjectsUtils.equals(regexPattern, that.regexPattern);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(type, targets, builtInMatchers, regexPattern);
    }

    @Override
    public String toString() {
        // The regex part is left out entirely when there is none and is quoted when present, so
        // the text shows whether a regex was given.
        return "validate(" + type + ": " + targets + ", matchers: " + builtInMatchers
                + (regexPattern == null ? "" : ", regex: \"" + regexPattern + "\"") + ")";
    }
}
