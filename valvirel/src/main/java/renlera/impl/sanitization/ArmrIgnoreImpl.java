/*
 * Wraps the name list of a sanitization rule's ignore declaration. Lookups, equality and hashing
 * all delegate to that one list.
 */
package renlera.impl.sanitization;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.sanitization.ArmrIgnore;

/**
 * The names listed by the {@code ignore} declaration of a sanitization rule.
 */
public final class ArmrIgnoreImpl implements ArmrIgnore {

    private final ArmrList names;

    public ArmrIgnoreImpl(ArmrList names) {
        this.names = names;
    }

    @Override
    public ArmrBoolean contains(ArmrObject name) {
        // Gives the list's own ArmrBoolean answer, so matching follows ArmrList.contains.
        return names.contains(name);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ArmrIgnoreImpl && names.equals(((ArmrIgnoreImpl) obj).names);
    }

    @Override
    public int hashCode() {
        return names.hashCode();
    }
}
