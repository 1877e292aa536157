package renlera.api.http;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;

/**
 * The {@code xss(policy: strict, exclude: [...])} declaration of an http rule.
 */
public interface ArmrXss extends ArmrObject {
    /**
     * Returns the options as a list of named values.
     */
    ArmrList getConfigMap();
}
