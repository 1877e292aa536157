/*
 * Validates a metadata value that must be one non-empty string or a non-empty list whose every
 * element is a non-empty string, and returns the value itself when it passes. A lone string is
 * accepted at once; a list is scanned to the end. A failing element, an empty list or any other
 * type all lead to the same ValidationError naming the configured key.
 */
package renlera.impl.core.validators.v2;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrObjectIterator;
import renlera.impl.core.ValidationError;
import renlera.impl.core.validators.ArmrMetadataEntryValidator;

/**
 * Accepts a metadata entry under the configured key when its value is a non-empty string or a
 * non-empty list of them, e.g. {@code cwe: ["CWE-22", "CWE-23"]}.
 */
public class ArmrListOrArmrStringEntryValidator extends ArmrMetadataEntryValidator {

    protected ArmrListOrArmrStringEntryValidator(ArmrConstant configuredEntryKey) {
        super(configuredEntryKey);
    }

    @Override
    protected ArmrObject validateValue(ArmrObject value) throws ValidationError {
        if (isNonEmptyString(value)) {
            return value;
        }
        if (value instanceof ArmrList && ((ArmrList) value).isEmpty() == ArmrBoolean.FALSE) {
            boolean allStrings = true;
            for (ArmrObjectIterator it = ((ArmrList) value).getObjectIterator(); it.hasNext() == ArmrBoolean.TRUE; ) {
                // The &= keeps scanning after a failure, so a list such as ["CWE-22", ""] still
                // ends with allStrings false and falls through to the error.
                allStrings &= isNonEmptyString(it.next());
            }
            if (allStrings) {
                return value;
            }
        }
        throw new ValidationError("metadata value of \"" + configuredEntryKey
                + "\" key must be a non-empty string or a non-empty list of them");
    }

    private static boolean isNonEmptyString(ArmrObject value) {
        return value instanceof ArmrString && ((ArmrString) value).isEmpty() == ArmrBoolean.FALSE;
    }
}
