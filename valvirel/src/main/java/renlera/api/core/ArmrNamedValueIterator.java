/*
 * Walks named values in turn; hasNext answers with an ArmrBoolean.
 */
package renlera.api.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrNamedValue;

public interface ArmrNamedValueIterator {
    ArmrBoolean hasNext();

    ArmrNamedValue next();
}
