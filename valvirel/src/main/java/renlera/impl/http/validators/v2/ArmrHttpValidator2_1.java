/*
 * Accepts one more feature than 2.0, open redirect, by appending it to the fresh list its parent
 * builds; validation order, action validator and CSRF algorithms are all inherited unchanged.
 */
package renlera.impl.http.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrHttpConstants;

import java.util.List;
import java.util.Map;

/**
 * Validates an http rule of the 2.1 language, which adds the open-redirect feature.
 */
public class ArmrHttpValidator2_1 extends ArmrHttpValidator2_0 {

    public ArmrHttpValidator2_1(Map<String, ArmrList> visitorSymbolTable) {
        super(visitorSymbolTable);
    }

    @Override
    protected List<ArmrConstant> supportedFeatures() {
        List<ArmrConstant> features = super.supportedFeatures();
        features.add(ArmrHttpConstants.OPEN_REDIRECT_KEY);
        return features;
    }
}
