/*
 * Pairs a constant name with any ARMR object, the form a name: value parameter takes, e.g.
 * severity: high in an action declaration.
 */
package renlera.impl.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;

import valvirel.core.utils.ObjectsUtils;

public final class ArmrNamedValueImpl implements ArmrNamedValue {

    private final ArmrConstant name;
    private final ArmrObject value;

    public ArmrNamedValueImpl(ArmrConstant name, ArmrObject value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public ArmrConstant getName() {
        return name;
    }

    @Override
    public ArmrObject getArmrObject() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ArmrNamedValueImpl)) {
            return false;
        }
        ArmrNamedValueImpl that = (ArmrNamedValueImpl) obj;
        // The name must be non-null on this side; the value goes through ObjectsUtils.equals.
        return name.equals(that.name) && ObjectsUtils.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(name, value);
    }

    @Override
    public String toString() {
        // Prints as name: value, which is how parameters appear in the validators' error messages.
        return name + ": " + value;
    }
}
