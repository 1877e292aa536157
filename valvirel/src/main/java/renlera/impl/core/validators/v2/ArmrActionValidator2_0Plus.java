/*
 * Turns a rule's action declaration, as recorded in the symbol table, into an action object.
 * validateArmrAction finds which allowed action keys the rule declares and requires exactly one.
 * It then walks that action's parameters, filling in a message, severity, log switch, optional
 * stacktrace and optional target with its attribute and configuration. Subclasses supply
 * allowedKeys and widen the defaults through the supportsStacktrace, lookForActionTarget and
 * validateAttributeConfigMap hooks. The result is an ArmrActionImpl, or an
 * ArmrActionWithAttributeImpl when a target was given.
 */
package renlera.impl.core.validators.v2;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrSeverity;
import renlera.impl.core.ArmrActionImpl;
import renlera.impl.core.ArmrActionWithAttributeImpl;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validators.ArmrActionValidator;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.java.ArmrPrimitives;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Validates the action declaration of the 2.x languages:
 * {@code protect(message: "...", severity: high, log: off)}.
 * <p>
 * The rule must declare exactly one of the actions in {@link #allowedKeys()}. The severity is an
 * integer from 0 to 10 or one of {@code low}, {@code medium}, {@code high}, {@code very-high}. The
 * action validators of rule types whose actions act on a target add a {@code target: attribute}
 * parameter through {@link #lookForActionTarget(ArmrConstant)} and
 * {@link #validateAttributeConfigMap(ArmrObject, ArmrActionAttribute)}.
 */
public abstract class ArmrActionValidator2_0Plus extends ArmrActionValidator {

    /**
     * Message used when the action has no message parameter; every action this class builds
     * without one shares it.
     */
    private static final ArmrString NO_MESSAGE = ArmrPrimitives.newArmrString("");

    /**
     * Indexed by the integer severity: 0-3 map to LOW, 4-6 to MEDIUM, 7-8 to HIGH and 9-10 to
     * VERY_HIGH. Its length of 11 is also the upper bound that validateSeverity checks.
     */
    private static final ArmrSeverity[] SEVERITIES_0_TO_10 = {
            ArmrSeverity.LOW, ArmrSeverity.LOW, ArmrSeverity.LOW, ArmrSeverity.LOW,
            ArmrSeverity.MEDIUM, ArmrSeverity.MEDIUM, ArmrSeverity.MEDIUM,
            ArmrSeverity.HIGH, ArmrSeverity.HIGH, ArmrSeverity.VERY_HIGH, ArmrSeverity.VERY_HIGH};

    /**
     * Maps each declaration name of the rule to its parameter list; only the entries named by
     * allowedKeys() are read here.
     */
    protected final Map<String, ArmrList> visitorSymbolTable;
    /**
     * Used only to name the rule type in error messages.
     */
    protected final ArmrRuleType ruleType;

    protected ArmrActionValidator2_0Plus(Map<String, ArmrList> visitorSymbolTable, ArmrRuleType ruleType) {
        this.visitorSymbolTable = visitorSymbolTable;
        this.ruleType = ruleType;
    }

    @Override
    public ArmrAction validateArmrAction() throws InvalidArmrRuleException {
        // Collects the allowed action keys the rule declares, in the order allowedKeys() returns
        // them, so the errors below list them in that order.
        List<ArmrConstant> declared = new ArrayList<>();
        for (ArmrConstant key : allowedKeys()) {
            if (visitorSymbolTable.containsKey(key.toString())) {
                declared.add(key);
            }
        }
        if (declared.isEmpty()) {
            throw new InvalidArmrRuleException("missing action declaration. ARMR " + ruleType.getName()
                    + " rules must declare one of: " + allowedKeys());
        }
        // A rule that declares two allowed actions is rejected instead of one of them being
        // picked.
        if (declared.size() > 1) {
            throw new InvalidArmrRuleException("ARMR " + ruleType.getName()
                    + " rules must declare only one action, found: " + declared);
        }
        final ArmrConstant actionKey = declared.get(0);

        // Defaults for parameters that are not given: an empty message, UNKNOWN severity, logging
        // on, no stacktrace and no target.
        ArmrString message = NO_MESSAGE;
        ArmrSeverity severity = ArmrSeverity.UNKNOWN;
        ArmrBoolean shouldLog = ArmrBoolean.TRUE;
        ArmrConstant stacktrace = null;
        ArmrActionTarget target = null;
        ArmrActionAttribute attribute = null;
        ArmrList configMap = null;

        // Parameters are applied in order, so a repeated message, severity, log or stacktrace
        // parameter overwrites the earlier one.
        for (ArmrObjectIterator it = visitorSymbolTable.get(actionKey.toString()).getObjectIterator();
             it.hasNext() == ArmrBoolean.TRUE; ) {
            ArmrObject parameter = it.next();
            if (!(parameter instanceof ArmrNamedValue)) {
                throw new InvalidArmrRuleException("action \"" + actionKey
                        + "\" takes only name: value parameters, found \"" + parameter + "\"");
            }
            ArmrConstant name = ((ArmrNamedValue) parameter).getName();
            ArmrObject value = ((ArmrNamedValue) parameter).getArmrObject();
            if (name.equals(ArmrGeneralConstants.MESSAGE_KEY)) {
                if (!(value instanceof ArmrString)) {
                    throw new InvalidArmrRuleException("action \"" + ArmrGeneralConstants.MESSAGE_KEY + "\" must be a string");
                }
                message = (ArmrString) value;
            } else if (name.equals(ArmrGeneralConstants.SEVERITY_KEY)) {
                severity = validateSeverity(value);
            } else if (name.equals(ArmrGeneralConstants.LOG_KEY)) {
                shouldLog = ArmrInterpreterUtils.validateOnOff(ArmrGeneralConstants.LOG_KEY, value);
            } else if (name.equals(ArmrGeneralConstants.STACKTRACE_KEY) && supportsStacktrace()) {
                if (!(value instanceof ArmrConstant)) {
                    throw new InvalidArmrRuleException("action \"" + ArmrGeneralConstants.STACKTRACE_KEY + "\" must be a constant");
                }
                stacktrace = (ArmrConstant) value;
            } else if (target == null && lookForActionTarget(name) != null) {
                target = lookForActionTarget(name);
                attribute = validateAttribute(target, value);
                configMap = validateAttributeConfigMap(value, attribute);
            } else {
                throw new InvalidArmrRuleException("unsupported parameter \"" + name + "\" for action \"" + actionKey + "\"");
            }
        }

        ArmrActionType actionType = ArmrActionType.fromConstant(actionKey);
        // A rule with no target parameter gets a plain ArmrActionImpl, because attribute and
        // configMap are only set together with target.
        if (target == null) {
            return new ArmrActionImpl(actionType, message, severity, shouldLog, stacktrace);
        }
        return new ArmrActionWithAttributeImpl(actionType, message, severity, shouldLog, stacktrace,
                target, attribute, configMap);
    }

    /**
     * True when the action takes a {@code stacktrace} parameter (the 2.3 languages on).
     */
    protected boolean supportsStacktrace() {
        return false;
    }

    /**
     * Returns the target named by an action parameter, or null when the rule type's actions have
     * no such target.
     */
    protected ArmrActionTarget lookForActionTarget(ArmrConstant name) {
        // The base returns null, so unless a subclass overrides this, every parameter other than
        // message, severity, log or a supported stacktrace is rejected.
        return null;
    }

    /**
     * Validates the value of a {@code target: attribute} parameter, the attribute already known,
     * and returns the configuration of the attribute as a list of named values.
     */
    protected ArmrList validateAttributeConfigMap(ArmrObject targetObjValue, ArmrActionAttribute attributeType)
            throws InvalidArmrRuleException {
        // The base accepts any value and returns an empty configuration.
        return ArmrList.EMPTY;
    }

    /**
     * The attribute is the value itself ({@code connection: secure}) or the name of the only entry
     * of a dictionary ({@code http-response: {new-response: {code: 403}}}).
     */
    private static ArmrActionAttribute validateAttribute(ArmrActionTarget target, ArmrObject value)
            throws InvalidArmrRuleException {
        ArmrConstant attributeName = null;
        if (value instanceof ArmrConstant) {
            attributeName = (ArmrConstant) value;
        } else if (value instanceof ArmrList && ArmrPrimitives.toJavaInt(((ArmrList) value).size()) == 1) {
            ArmrObject entry = ((ArmrList) value).getObjectIterator().next();
            if (entry instanceof ArmrNamedValue) {
                attributeName = ((ArmrNamedValue) entry).getName();
            }
        }
        ArmrActionAttribute attribute = attributeName == null ? null : ArmrActionAttribute.fromConstant(attributeName);
        // Connection targets accept only SECURE or UPGRADE_TLS, and every other target accepts
        // only SET_HEADER or NEW_RESPONSE. A null attribute fits neither, so http-response: {a: 1,
        // b: 2} ends in the error below.
        boolean fitsTarget = target == ArmrActionTarget.CONNECTION
                ? attribute == ArmrActionAttribute.SECURE || attribute == ArmrActionAttribute.UPGRADE_TLS
                : attribute == ArmrActionAttribute.SET_HEADER || attribute == ArmrActionAttribute.NEW_RESPONSE;
        if (!fitsTarget) {
            throw new InvalidArmrRuleException("unsupported attribute \"" + value + "\" for action target \"" + target + "\"");
        }
        return attribute;
    }

    private static ArmrSeverity validateSeverity(ArmrObject value) throws InvalidArmrRuleException {
        if (value instanceof ArmrInteger) {
            int level = ArmrPrimitives.toJavaInt((ArmrInteger) value);
            // Integers are range-checked against the table: 7 gives HIGH, while -1 or 11 fall
            // through to the error.
            if (level >= 0 && level < SEVERITIES_0_TO_10.length) {
                return SEVERITIES_0_TO_10[level];
            }
        } else if (value instanceof ArmrConstant) {
            for (ArmrSeverity severity : ArmrSeverity.values()) {
                // Named severities match the enum's text ignoring case, with UNKNOWN excluded so a
                // rule cannot set it explicitly. Strings and other types reach the error.
                if (severity != ArmrSeverity.UNKNOWN && severity.toString().equalsIgnoreCase(value.toString())) {
                    return severity;
                }
            }
        }
        throw new InvalidArmrRuleException("action \"" + ArmrGeneralConstants.SEVERITY_KEY
                + "\" must be an integer from 0 to 10 or one of low, medium, high, very-high, found \"" + value + "\"");
    }
}
