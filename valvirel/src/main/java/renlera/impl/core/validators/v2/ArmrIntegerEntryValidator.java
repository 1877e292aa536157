/*
 * Accepts a metadata value only if it is an ArmrInteger, returning it unchanged; any other value
 * fails with a message that names the configured key.
 */
package renlera.impl.core.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrObject;
import renlera.impl.core.ValidationError;
import renlera.impl.core.validators.ArmrMetadataEntryValidator;

public class ArmrIntegerEntryValidator extends ArmrMetadataEntryValidator {

    protected ArmrIntegerEntryValidator(ArmrConstant configuredEntryKey) {
        super(configuredEntryKey);
    }

    @Override
    protected ArmrInteger validateValue(ArmrObject value) throws ValidationError{
        if (!(value instanceof ArmrInteger))
            throw new ValidationError("metadata value of \"" + configuredEntryKey + "\" key must be an integer");

        return (ArmrInteger)value;
    }

}
