/*
 * Runs version 2.0 process validation but swaps in the 2.3 action validator once the parent
 * constructor finishes.
 */
package renlera.impl.process.validators.v2;

import renlera.api.ArmrList;

import java.util.Map;

public class ArmrProcessValidator2_3
        extends ArmrProcessValidator2_0
{
    public ArmrProcessValidator2_3(Map<String, ArmrList> visitorSymbolTable)
    {
        super(visitorSymbolTable);
        this.actionValidator = new ArmrProcessActionValidator2_3(visitorSymbolTable);
    }
}
