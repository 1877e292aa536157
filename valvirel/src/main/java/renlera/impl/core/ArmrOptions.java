package renlera.impl.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.impl.core.validators.v2.ConfigValueValidator;

import java.util.List;

/**
 * The options a declaration takes as {@code name: value} pairs, e.g. the {@code exclude} of
 * {@code open-redirect("example.com", exclude: subdomains)}.
 */
public interface ArmrOptions {
    /**
     * Returns the value an option takes when it is not given, or null for none.
     */
    ArmrObject getDefaults(ArmrConstant config);

    /**
     * Returns the validator of an option's value, or null when the declaration has no such option.
     */
    ConfigValueValidator getOptionValidator(ArmrConstant config);

    /**
     * Returns every option the declaration takes for the given target, e.g. a CSRF algorithm.
     */
    List<ArmrConstant> getAllConfigsForTarget(ArmrConstant target);
}
