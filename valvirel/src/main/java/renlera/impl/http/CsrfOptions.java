/*
 * Tells csrf option validation which named options each algorithm accepts and how each value is
 * checked. getAllConfigsForTarget gives the keys for an algorithm, getOptionValidator gives one
 * validator per key, and getDefaults gives none. The validators written here return the value they
 * accept and null otherwise. ArmrHttpFeatureValidator passes the algorithm as the target, so
 * same-origin and synchronized-tokens accept different keys.
 */
package renlera.impl.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrHttpConstants;
import renlera.impl.core.ArmrOptions;
import renlera.impl.core.validators.v2.ConfigValueValidator;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.java.ArmrPrimitives;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Options of {@code csrf(algorithm, ...)}. With {@code same-origin}: {@code hosts} always allowed
 * as origins and {@code exclude}d URIs. With {@code synchronized-tokens}: {@code exclude}d URIs,
 * the protected {@code method}s, {@code token-type} ({@code shared} or {@code unique}),
 * {@code token-name} and {@code ajax} ({@code validate} or {@code no-validate} the
 * X-Requested-With header). There are no defaults.
 */
public class CsrfOptions implements ArmrOptions {

    @Override
    public ArmrObject getDefaults(ArmrConstant config) {
        // Returns null for every key, so no csrf option gets a value when it is left out.
        return null;
    }

    @Override
    public ConfigValueValidator getOptionValidator(ArmrConstant config) {
        // The hosts and exclude keys reuse the shared validators, which take one value or a list
        // of non-empty hosts or URIs.
        if (config.equals(ArmrHttpConstants.HOSTS_KEY)) {
            return ConfigValueValidator.SINGLE_OR_LIST_OF_NOT_EMPTY_HOSTS_VALIDATOR;
        }
        if (config.equals(ArmrHttpConstants.EXCLUDE_KEY)) {
            return ConfigValueValidator.SINGLE_OR_LIST_OF_NOT_EMPTY_URIS_VALIDATOR;
        }
        if (config.equals(ArmrHttpConstants.METHOD_KEY)) {
            return new ConfigValueValidator() {
                @Override
                public ArmrObject test(ArmrObject o) {
                    // A single method is turned into a list of one.
                    ArmrObject methods = o instanceof ArmrConstant ? ArmrPrimitives.newArmrList(o) : o;
                    // Accepts a non-empty list whose items pass isListOf for ArmrConstant. For
                    // example, method: post becomes [post], method: [get, post] passes unchanged,
                    // and an empty list or a string value gives null.
                    return methods instanceof ArmrList && ((ArmrList) methods).isEmpty() == ArmrBoolean.FALSE
                            && ArmrInterpreterUtils.isListOf(methods, ArmrConstant.class) ? methods : null;
                }
            };
        }
        if (config.equals(ArmrHttpConstants.TOKEN_TYPE_KEY)) {
            return oneOf(ArmrHttpConstants.SHARED_KEY, ArmrHttpConstants.UNIQUE_KEY);
        }
        if (config.equals(ArmrHttpConstants.TOKEN_NAME_KEY)) {
            return new ConfigValueValidator() {
                @Override
                public ArmrObject test(ArmrObject o) {
                    // The token name must be a non-empty ArmrString; a constant or an empty string
                    // gives null.
                    return o instanceof ArmrString && ((ArmrString) o).isEmpty() == ArmrBoolean.FALSE ? o : null;
                }
            };
        }
        if (config.equals(ArmrHttpConstants.AJAX_KEY)) {
            return oneOf(ArmrHttpConstants.VALIDATE_KEY, ArmrHttpConstants.NO_VALIDATE_KEY);
        }
        // Keys not handled above get no validator.
        return null;
    }

    @Override
    public List<ArmrConstant> getAllConfigsForTarget(ArmrConstant target) {
        // same-origin takes two keys and synchronized-tokens takes five; an unknown algorithm gets
        // an empty list.
        if (target.equals(ArmrHttpConstants.SAME_ORIGIN_KEY)) {
            return Arrays.asList(ArmrHttpConstants.HOSTS_KEY, ArmrHttpConstants.EXCLUDE_KEY);
        }
        if (target.equals(ArmrHttpConstants.SYNCHRONIZED_TOKENS_KEY)) {
            return Arrays.asList(ArmrHttpConstants.EXCLUDE_KEY, ArmrHttpConstants.METHOD_KEY,
                    ArmrHttpConstants.TOKEN_TYPE_KEY, ArmrHttpConstants.TOKEN_NAME_KEY, ArmrHttpConstants.AJAX_KEY);
        }
        return Collections.emptyList();
    }

    private static ConfigValueValidator oneOf(final ArmrConstant... values) {
        return new ConfigValueValidator() {
            @Override
            public ArmrObject test(ArmrObject o) {
                // Matches by equals against the listed constants. For example, token-type: unique
                // passes, while any other value, including other constants, gives null.
                return Arrays.asList(values).contains(o) ? o : null;
            }
        };
    }
}
