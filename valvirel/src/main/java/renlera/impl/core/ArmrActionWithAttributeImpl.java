/*
 * Action that also acts on a target, such as a connection or an HTTP response. It carries the
 * attribute chosen for that target and the attribute's configuration as a list of named values.
 * ArmrActionValidator2_0Plus builds it only when the action declares a target parameter, and its
 * equality extends the base action's.
 */
package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrSeverity;

import valvirel.core.utils.ObjectsUtils;

public final class ArmrActionWithAttributeImpl extends ArmrActionImpl implements ArmrActionWithAttribute {

    private final ArmrActionTarget target;
    private final ArmrActionAttribute attribute;
    private final ArmrList configMap;

    public ArmrActionWithAttributeImpl(ArmrActionType actionType, ArmrString logMessage, ArmrSeverity severity,
                                       ArmrBoolean shouldLog, ArmrConstant stacktrace, ArmrActionTarget target,
                                       ArmrActionAttribute attribute, ArmrList configMap) {
        super(actionType, logMessage, severity, shouldLog, stacktrace);
        this.target = target;
        this.attribute = attribute;
        this.configMap = configMap;
    }

    @Override
    public ArmrActionTarget getTarget() {
        return target;
    }

    @Override
    public ArmrActionAttribute getAttribute() {
        return attribute;
    }

    @Override
    public ArmrList getConfigMap() {
        return configMap;
    }

    @Override
    public boolean equals(Object obj) {
        // The superclass already requires the exact same class, which makes the cast below valid.
        if (!super.equals(obj)) {
            return false;
        }
        ArmrActionWithAttributeImpl that = (ArmrActionWithAttributeImpl) obj;
        // Target and attribute are compared by reference. The config map uses its own equals, so
        // it must be non-null on this side.
        return target == that.target && attribute == that.attribute && configMap.equals(that.configMap);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(super.hashCode(), target, attribute, configMap);
    }
}
