/*
 * Accepts the synchronized-tokens CSRF algorithm beside same-origin, so the feature validator of a
 * 2.7 rule receives two algorithms; features, metadata and the action check come unchanged from
 * 2.6.
 */
package renlera.impl.http.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrHttpConstants;

import java.util.List;
import java.util.Map;

/**
 * Validates an http rule of the 2.7 language on, which adds synchronized-tokens CSRF.
 */
public class ArmrHttpValidator2_7 extends ArmrHttpValidator2_6 {

    public ArmrHttpValidator2_7(Map<String, ArmrList> visitorSymbolTable) {
        super(visitorSymbolTable);
    }

    @Override
    protected List<ArmrConstant> supportedCsrfAlgorithms() {
        List<ArmrConstant> algorithms = super.supportedCsrfAlgorithms();
        algorithms.add(ArmrHttpConstants.SYNCHRONIZED_TOKENS_KEY);
        return algorithms;
    }
}
