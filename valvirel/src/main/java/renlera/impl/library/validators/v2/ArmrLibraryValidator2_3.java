/*
 * Runs the 2.0 library checks with the action validator replaced by ArmrLibraryActionValidator2_3,
 * which the inherited validate then uses.
 */
package renlera.impl.library.validators.v2;

import renlera.api.ArmrList;

import java.util.Map;

public class ArmrLibraryValidator2_3 extends ArmrLibraryValidator2_0 {

    public ArmrLibraryValidator2_3(Map<String, ArmrList> visitorSymbolTable) {
        super(visitorSymbolTable);
        actionValidator = new ArmrLibraryActionValidator2_3(visitorSymbolTable);
    }
}
