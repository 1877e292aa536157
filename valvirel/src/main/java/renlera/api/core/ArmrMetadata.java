package renlera.api.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * The {@code metadata(...)} of a rule or app. The entries given inside {@code log: {...}} are
 * loggable, i.e. written into the events of the rule.
 */
public interface ArmrMetadata extends ArmrObject {
    /**
     * Iterates the entries as {@link renlera.api.ArmrNamedValue}s.
     */
    ArmrObjectIterator getObjectIterator();

    /**
     * TRUE only for keys given inside log: {...}; any other key gives FALSE.
     */
    ArmrBoolean isLoggable(ArmrConstant key);
}
