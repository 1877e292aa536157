/*
 * Walks ArmrObjects in turn; hasNext answers with an ArmrBoolean.
 */
package renlera.api.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;

public interface ArmrObjectIterator {
    ArmrBoolean hasNext();

    ArmrObject next();
}
