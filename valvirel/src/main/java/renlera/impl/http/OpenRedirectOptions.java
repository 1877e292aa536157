/*
 * Supplies options for the open-redirect check, where the only configurable setting is the exclude
 * key. Its validator accepts just the subdomains value, and no defaults are supplied.
 */
package renlera.impl.http;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.constants.ArmrHttpConstants;
import renlera.impl.core.ArmrOptions;
import renlera.impl.core.validators.v2.ConfigValueValidator;

import java.util.Arrays;
import java.util.List;

public class OpenRedirectOptions implements ArmrOptions {

    @Override
    public ArmrObject getDefaults(ArmrConstant config) {
        return null;
    }

    @Override
    public ConfigValueValidator getOptionValidator(ArmrConstant config) {

        // Any config other than the exclude key gets no validator, so callers receive null.
        if (config.equals(ArmrHttpConstants.EXCLUDE_KEY)) {
            return new ConfigValueValidator() {
                @Override
                public ArmrObject test(ArmrObject o) {
                    // On a match this returns the subdomains constant itself, otherwise null, so
                    // any other exclude value is rejected.
                    return o.equals(ArmrHttpConstants.SUBDOMAINS_KEY)
                            ? ArmrHttpConstants.SUBDOMAINS_KEY
                            : null;
                }
            };
        }
        return null;
    }

    @Override
    public List<ArmrConstant> getAllConfigsForTarget(ArmrConstant target) {
        // Exclude is the only config listed for every target.
        return Arrays.asList(ArmrHttpConstants.EXCLUDE_KEY);
    }
}
