/*
 * Describes the options of xss for validation. policy and exclude are the only keys, whatever
 * target is asked for, and neither has a default.
 */
package renlera.impl.http;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.constants.ArmrHttpConstants;
import renlera.impl.core.ArmrOptions;
import renlera.impl.core.validators.v2.ConfigValueValidator;

import java.util.Arrays;
import java.util.List;

/**
 * Options of {@code xss(...)}: {@code policy: strict} turns safe injections off, {@code exclude}
 * lists the URIs left alone. There are no defaults.
 */
public class XssOptions implements ArmrOptions {

    @Override
    public ArmrObject getDefaults(ArmrConstant config) {
        return null;
    }

    @Override
    public ConfigValueValidator getOptionValidator(ArmrConstant config) {
        if (config.equals(ArmrHttpConstants.POLICY_KEY)) {
            return new ConfigValueValidator() {
                @Override
                public ArmrObject test(ArmrObject o) {
                    // Only strict is accepted; any other value gives null, so policy has a single
                    // valid setting.
                    return o.equals(ArmrHttpConstants.STRICT_KEY) ? o : null;
                }
            };
        }
        if (config.equals(ArmrHttpConstants.EXCLUDE_KEY)) {
            return ConfigValueValidator.SINGLE_OR_LIST_OF_NOT_EMPTY_URIS_VALIDATOR;
        }
        return null;
    }

    @Override
    public List<ArmrConstant> getAllConfigsForTarget(ArmrConstant target) {
        // The target is ignored because xss has no algorithm; ArmrHttpFeatureValidator passes the
        // feature itself as the target.
        return Arrays.asList(ArmrHttpConstants.POLICY_KEY, ArmrHttpConstants.EXCLUDE_KEY);
    }
}
