package renlera.api.sanitization;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;

/**
 * The {@code undetermined(values: safe, logging: on)} declaration of a sanitization rule.
 */
public interface ArmrUndetermined extends ArmrObject {
    /**
     * True for values: safe; shouldLog is true for logging: on.
     */
    ArmrBoolean isSafe();

    ArmrBoolean shouldLog();
}
