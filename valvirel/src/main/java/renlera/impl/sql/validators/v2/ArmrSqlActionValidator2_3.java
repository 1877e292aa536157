package renlera.impl.sql.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.core.ArmrRuleType;
import renlera.impl.http.validators.v2.ArmrHttpActionValidator2_3;

import java.util.List;
import java.util.Map;

/**
 * Validates the action of sql rules of the 2.3 languages on: detect or protect; protect may answer the
 * HTTP request with a status of its own: {@code protect(http-response: {new-response: {code: 403}})}.
 */
public class ArmrSqlActionValidator2_3 extends ArmrHttpActionValidator2_3 {

    /**
     * Same HTTP 2.3 validation as its parent, run for the SQL rule type.
     */
    public ArmrSqlActionValidator2_3(Map<String, ArmrList> visitorSymbolTable) {
        super(visitorSymbolTable, ArmrRuleType.SQL);
    }

    /**
     * The same key list as the 2.0 validator, not a copy of it.
     */
    @Override
    public List<ArmrConstant> allowedKeys() {
        return ArmrSqlActionValidator.SUPPORTED_ACTIONS;
    }
}
