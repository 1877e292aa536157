package renlera.impl.marshal.validators.v2;

import renlera.api.ArmrList;

import java.util.Map;

/**
 * Validates a marshal rule of the 2.3 to 2.5 languages, whose actions add the {@code stacktrace}
 * parameter.
 */
public class ArmrMarshalValidator2_3 extends ArmrMarshalValidator2_0 {

    /**
     * Only the action validator differs. validate() is inherited unchanged.
     */
    public ArmrMarshalValidator2_3(Map<String, ArmrList> visitorSymbolTable) {
        super(visitorSymbolTable);
        // Replaces the action validator set by the parent constructor.
        this.actionValidator = new ArmrMarshalActionValidator2_3(visitorSymbolTable);
    }
}
