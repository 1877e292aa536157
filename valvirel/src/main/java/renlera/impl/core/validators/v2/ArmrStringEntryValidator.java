/*
 * Validates a metadata value that must be a non-empty string, and returns the same object when it
 * passes. Any other type or an empty string gets a ValidationError naming the configured key.
 */
package renlera.impl.core.validators.v2;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.impl.core.ValidationError;
import renlera.impl.core.validators.ArmrMetadataEntryValidator;

/**
 * Accepts a metadata entry under the configured key only when its value is a non-empty string.
 */
public class ArmrStringEntryValidator extends ArmrMetadataEntryValidator {

    protected ArmrStringEntryValidator(ArmrConstant configuredEntryKey) {
        super(configuredEntryKey);
    }

    @Override
    protected ArmrObject validateValue(ArmrObject value) throws ValidationError {
        // A null value fails the instanceof test and gets the same error.
        if (!(value instanceof ArmrString) || ((ArmrString) value).isEmpty() == ArmrBoolean.TRUE) {
            throw new ValidationError("metadata value of \"" + configuredEntryKey + "\" key must be a non-empty string");
        }
        return value;
    }
}
