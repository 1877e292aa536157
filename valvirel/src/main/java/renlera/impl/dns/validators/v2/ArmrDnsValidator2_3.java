/*
 * Same as the 2.1 DNS validator, except the parent's action helper is swapped for the 2.3 variant.
 */
package renlera.impl.dns.validators.v2;

import renlera.api.ArmrList;

import java.util.Map;

public class ArmrDnsValidator2_3 extends ArmrDnsValidator2_1 {

    public ArmrDnsValidator2_3(Map<String, ArmrList> visitorSymbolTable) {
        super(visitorSymbolTable);
        this.actionValidator = new ArmrDnsActionValidator2_3(visitorSymbolTable);
    }
}
