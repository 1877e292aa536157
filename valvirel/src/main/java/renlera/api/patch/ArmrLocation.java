package renlera.api.patch;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;

/**
 * The {@code location(call: "pkg/Class.method(desc)", occurrences: [1, 2])} declaration of a
 * patch rule.
 */
public interface ArmrLocation extends ArmrObject {
    /**
     * Names the key used in the location declaration, e.g. CALL for call:
     * "pkg/Class.method(desc)".
     */
    ArmrPatchType getType();

    /**
     * Returns the member string of the location, its offset as an integer, or null for
     * {@code entry} and {@code exit}.
     */
    ArmrObject getTarget();

    /**
     * Returns the occurrences (integers) the patch applies to; empty for all of them.
     */
    ArmrList getOccurrences();
}
