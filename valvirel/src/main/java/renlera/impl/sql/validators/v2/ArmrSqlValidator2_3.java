package renlera.impl.sql.validators.v2;

import renlera.api.ArmrList;

import java.util.Map;

/**
 * Validates an sql rule of the 2.3 to 2.5 languages, whose actions add the {@code stacktrace}
 * parameter.
 */
public class ArmrSqlValidator2_3 extends ArmrSqlValidator2_0 {

    /**
     * Differs from 2.0 only in the action validator; the one built by super is discarded.
     */
    public ArmrSqlValidator2_3(Map<String, ArmrList> visitorSymbolTable) {
        super(visitorSymbolTable);
        // Replaces the action validator set by the parent constructor.
        this.actionValidator = new ArmrSqlActionValidator2_3(visitorSymbolTable);
    }
}
