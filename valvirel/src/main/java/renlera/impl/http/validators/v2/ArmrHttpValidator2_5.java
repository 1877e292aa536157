/*
 * Adds session fixation to the accepted features and keeps everything else from 2.3, including its
 * replaced action validator.
 */
package renlera.impl.http.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrHttpConstants;

import java.util.List;
import java.util.Map;

/**
 * Validates an http rule of the 2.5 language, which adds the session-fixation feature.
 */
public class ArmrHttpValidator2_5 extends ArmrHttpValidator2_3 {

    public ArmrHttpValidator2_5(Map<String, ArmrList> visitorSymbolTable) {
        super(visitorSymbolTable);
    }

    @Override
    protected List<ArmrConstant> supportedFeatures() {
        List<ArmrConstant> features = super.supportedFeatures();
        // The list now holds seven features: three from 2.0, one from 2.1, two from 2.2 and this
        // one.
        features.add(ArmrHttpConstants.SESSION_FIXATION_KEY);
        return features;
    }
}
