package renlera.impl.http.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrRuleType;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validators.v2.ArmrActionWithAttributeValidator;
import renlera.impl.http.validators.v2.utils.ArmrHttpValidatorUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Validates the action of http rules: allow, detect or protect, which may
 * answer with a status of its own: {@code protect(http-response: {new-response: {code: 403}})}.
 */
public class ArmrHttpActionValidator extends ArmrActionWithAttributeValidator {

    /**
     * Shared with ArmrHttpActionValidator2_3 so that both versions accept the same three actions.
     * Arrays.asList gives a fixed-size list, so callers must not add to it.
     */
    static final List<ArmrConstant> SUPPORTED_ACTIONS = Arrays.asList(
            ArmrGeneralConstants.ALLOW_KEY, ArmrGeneralConstants.DETECT_KEY, ArmrGeneralConstants.PROTECT_KEY);

    public ArmrHttpActionValidator(Map<String, ArmrList> visitorSymbolTable) {
        // Plain http rules validate their actions as the HTTP rule type. Subclasses for other rule
        // types pass their own type.
        this(visitorSymbolTable, ArmrRuleType.HTTP);
    }

    /**
     * For the rule types whose actions answer the HTTP request the same way, e.g. sql.
     */
    protected ArmrHttpActionValidator(Map<String, ArmrList> visitorSymbolTable, ArmrRuleType ruleType) {
        super(visitorSymbolTable, ruleType);
    }

    @Override
    protected ArmrActionTarget lookForActionTarget(ArmrConstant name) {
        ArmrActionTarget target = ArmrActionTarget.fromConstant(name);
        // http-response is the only target. Any other constant, known or not, yields null.
        return target == ArmrActionTarget.HTTP_RESPONSE ? target : null;
    }

    @Override
    protected ArmrList validateAttributeConfigMap(ArmrObject targetObjValue, ArmrActionAttribute attributeType)
            throws InvalidArmrRuleException {
        // The same response check is used by ArmrHttpActionValidator2_3, so a status code is
        // accepted the same way in every version.
        return ArmrHttpValidatorUtils.validateHttpResponseConfigMap(targetObjValue, attributeType);
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return SUPPORTED_ACTIONS;
    }
}
