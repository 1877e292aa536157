package renlera.impl.core.validators.v2;

import renlera.api.ArmrInteger;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.ValidationError;
import renlera.impl.core.validators.ArmrMetadataEntryValidator;
import renlera.java.ArmrPrimitives;

/**
 * Accepts a {@code cvss} score from 0.0 to 10.0, written {@code cvss: 7.5}, {@code cvss: 7} or
 * {@code cvss: "7.5"}; the score is kept as a string.
 */
public class ArmrCvssEntryValidator extends ArmrMetadataEntryValidator {

    protected ArmrCvssEntryValidator() {
        super(ArmrGeneralConstants.CVSS_KEY);
    }

    @Override
    protected ArmrObject validateValue(ArmrObject value) throws ValidationError {
        // A score written as 7.5 is read as a major.minor number.
        if (value instanceof ArmrString || value instanceof ArmrInteger || value instanceof ArmrVersion) {
            try {
                // parseDouble also accepts forms such as "1e1" (10.0) and "NaN"; NaN fails both
                // comparisons below.
                double score = Double.parseDouble(value.toString());
                // Both bounds are inclusive: 10 is accepted and 10.1 is rejected.
                if (score >= 0.0 && score <= 10.0) {
                    // Keeps the written text, so 7 stays "7" rather than "7.0".
                    return ArmrPrimitives.newArmrString(value.toString());
                }
            } catch (NumberFormatException e) {
                // reported below
            }
        }
        throw new ValidationError("metadata value of \"" + configuredEntryKey + "\" key must be a score from 0.0 to 10.0");
    }
}
