/*
 * Runs the same socket validation as ArmrSocketValidator2_1, but with the 2_3 action validator.
 */
package renlera.impl.socket.validators.v2;

import renlera.api.ArmrList;

import java.util.Map;

public class ArmrSocketValidator2_3 extends ArmrSocketValidator2_1 {

    public ArmrSocketValidator2_3(Map<String, ArmrList> visitorSymbolTable) {
        super(visitorSymbolTable);
        // Set after super, so the inherited validate feeds and runs this validator instead.
        this.actionValidator = new ArmrSocketActionValidator2_3(visitorSymbolTable);
    }
}
