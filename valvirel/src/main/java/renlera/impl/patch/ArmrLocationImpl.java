/*
 * An immutable value for where a patch applies: the location kind, its target and the occurrences
 * list. The validator leaves target null for entry and exit, and passes an empty occurrences list
 * when none are given. Equality and hashing cover all three fields.
 */
package renlera.impl.patch;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.patch.ArmrLocation;
import renlera.api.patch.ArmrPatchType;

import valvirel.core.utils.ObjectsUtils;

public final class ArmrLocationImpl implements ArmrLocation {

    private final ArmrPatchType type;
    private final ArmrObject target;
    private final ArmrList occurrences;

    public ArmrLocationImpl(ArmrPatchType type, ArmrObject target, ArmrList occurrences) {
        this.type = type;
        this.target = target;
        this.occurrences = occurrences;
    }

    @Override
    public ArmrPatchType getType() {
        return type;
    }

    @Override
    public ArmrObject getTarget() {
        return target;
    }

    @Override
    public ArmrList getOccurrences() {
        return occurrences;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ArmrLocationImpl)) {
            return false;
        }
        ArmrLocationImpl that = (ArmrLocationImpl) obj;
        // Compares the enum kind by identity; target goes through ObjectsUtils because it can be
        // null.
        return type == that.type && ObjectsUtils.equals(target, that.target) && occurrences.equals(that.occurrences);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(type, target, occurrences);
    }
}
