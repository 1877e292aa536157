/*
 * Accepts the CSRF and header-injection features and the same-origin CSRF algorithm on top of 2.1,
 * by appending to the fresh lists its parents return; validate() is inherited unchanged.
 */
package renlera.impl.http.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrHttpConstants;

import java.util.List;
import java.util.Map;

/**
 * Validates an http rule of the 2.2 language, which adds same-origin CSRF and header injection.
 */
public class ArmrHttpValidator2_2 extends ArmrHttpValidator2_1 {

    public ArmrHttpValidator2_2(Map<String, ArmrList> visitorSymbolTable) {
        super(visitorSymbolTable);
    }

    @Override
    protected List<ArmrConstant> supportedFeatures() {
        List<ArmrConstant> features = super.supportedFeatures();
        features.add(ArmrHttpConstants.CSRF_KEY);
        features.add(ArmrHttpConstants.HEADER_INJECTION_KEY);
        return features;
    }

    @Override
    protected List<ArmrConstant> supportedCsrfAlgorithms() {
        List<ArmrConstant> algorithms = super.supportedCsrfAlgorithms();
        // Appended to the empty 2.0 list, so a 2.2 rule accepts exactly one algorithm.
        algorithms.add(ArmrHttpConstants.SAME_ORIGIN_KEY);
        return algorithms;
    }
}
