package renlera.api.http;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;

/**
 * The {@code csrf(algorithm, option: value, ...)} declaration of an http rule.
 */
public interface ArmrCsrf extends ArmrObject {
    /**
     * Returns {@code same-origin} or {@code synchronized-tokens}.
     */
    ArmrConstant getAlgorithm();

    /**
     * Returns the options as a list of named values.
     */
    ArmrList getConfigMap();
}
