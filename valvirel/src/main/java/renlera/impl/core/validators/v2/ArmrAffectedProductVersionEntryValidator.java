/*
 * Turns the affected-product-version metadata value into strings. validateValue passes a single
 * value straight to toVersionString, or for a list checks that it is non-empty and converts each
 * element in order into a new list. toVersionString accepts a non-empty string, a version or an
 * integer and returns a new string holding its toString text. Any other type, an empty string or
 * an empty list raises the same ValidationError built by error().
 */
package renlera.impl.core.validators.v2;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.ValidationError;
import renlera.impl.core.validators.ArmrMetadataEntryValidator;
import renlera.java.ArmrPrimitives;

/**
 * Accepts the {@code affected-product-version} entry: one version or a non-empty list of them,
 * each written as a string ({@code "1.2.3"}), a {@code major.minor} number or an integer. The
 * versions are kept as strings.
 */
public class ArmrAffectedProductVersionEntryValidator extends ArmrMetadataEntryValidator {

    protected ArmrAffectedProductVersionEntryValidator() {
        super(ArmrGeneralConstants.AFFECTED_PRODUCT_VERSION_KEY);
    }

    @Override
    protected ArmrObject validateValue(ArmrObject value) throws ValidationError {
        if (!(value instanceof ArmrList)) {
            return toVersionString(value);
        }
        ArmrList list = (ArmrList) value;
        if (list.isEmpty() == ArmrBoolean.TRUE) {
            throw error();
        }
        // The array is sized from the list's size and filled by stepping the iterator that many
        // times, so each element is read once and a two-entry list yields a new two-entry list of
        // strings in the same order.
        ArmrObject[] versions = new ArmrObject[ArmrPrimitives.toJavaInt(list.size())];
        ArmrObjectIterator it = list.getObjectIterator();
        for (int i = 0; i < versions.length; i++) {
            versions[i] = toVersionString(it.next());
        }
        return ArmrPrimitives.newArmrList(versions);
    }

    private ArmrString toVersionString(ArmrObject value) throws ValidationError {
        if ((value instanceof ArmrString && ((ArmrString) value).isEmpty() == ArmrBoolean.FALSE)
                || value instanceof ArmrVersion || value instanceof ArmrInteger) {
            return ArmrPrimitives.newArmrString(value.toString());
        }
        throw error();
    }

    private ValidationError error() {
        return new ValidationError("metadata value of \"" + configuredEntryKey
                + "\" key must be a version or a non-empty list of versions");
    }
}
