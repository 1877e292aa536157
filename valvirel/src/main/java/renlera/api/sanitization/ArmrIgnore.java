package renlera.api.sanitization;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;

/**
 * The {@code ignore("name", ...)} declaration of a sanitization rule.
 */
public interface ArmrIgnore extends ArmrObject {

    /**
     * Whether the declaration lists the given name (an ArmrString).
     */
    ArmrBoolean contains(ArmrObject name);
}
