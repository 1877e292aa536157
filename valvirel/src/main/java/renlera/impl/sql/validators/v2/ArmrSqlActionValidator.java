package renlera.impl.sql.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrRuleType;
import renlera.impl.http.validators.v2.ArmrHttpActionValidator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Validates the action of sql rules: detect or protect; protect may answer the
 * HTTP request with a status of its own: {@code protect(http-response: {new-response: {code: 403}})}.
 */
public class ArmrSqlActionValidator extends ArmrHttpActionValidator {

    /**
     * Shared with the 2.3 validator so both versions accept the same action keys.
     */
    static final List<ArmrConstant> SUPPORTED_ACTIONS =
            Arrays.asList(ArmrGeneralConstants.DETECT_KEY, ArmrGeneralConstants.PROTECT_KEY);

    /**
     * Reuses the HTTP action validation, run for the SQL rule type.
     */
    public ArmrSqlActionValidator(Map<String, ArmrList> visitorSymbolTable) {
        super(visitorSymbolTable, ArmrRuleType.SQL);
    }

    /**
     * Narrows the accepted action keys to detect and protect.
     */
    @Override
    public List<ArmrConstant> allowedKeys() {
        return SUPPORTED_ACTIONS;
    }
}
