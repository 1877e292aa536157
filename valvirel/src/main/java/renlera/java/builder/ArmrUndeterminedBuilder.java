/*
 * Holds one flag, set through the chained setIsSafe, and hands it to ArmrUndeterminedImpl in
 * createArmrObject; if it was never set, null is passed.
 */
package renlera.java.builder;

import renlera.api.ArmrBoolean;
import renlera.api.sanitization.ArmrUndetermined;
import renlera.impl.sanitization.ArmrUndeterminedImpl;

public class ArmrUndeterminedBuilder implements ArmrObjectBuilder<ArmrUndetermined> {

    private ArmrBoolean isSafe;

    @Override
    public ArmrUndetermined createArmrObject() {
        return new ArmrUndeterminedImpl(isSafe);
    }

    public ArmrUndeterminedBuilder setIsSafe(ArmrBoolean isSafe){
        this.isSafe=isSafe;
        return this;
    }
}
