package renlera.impl.http.validators.v2;

import renlera.api.ArmrList;

import java.util.Map;

/**
 * Validates an http rule of the 2.3 and 2.4 languages, whose actions add the {@code stacktrace}
 * parameter.
 */
public class ArmrHttpValidator2_3 extends ArmrHttpValidator2_2 {

    /**
     * Only the action validator changes. Features and algorithms are those of 2.2.
     */
    public ArmrHttpValidator2_3(Map<String, ArmrList> visitorSymbolTable) {
        super(visitorSymbolTable);
        // Replaces the action validator set by the parent constructor.
        this.actionValidator = new ArmrHttpActionValidator2_3(visitorSymbolTable);
    }
}
