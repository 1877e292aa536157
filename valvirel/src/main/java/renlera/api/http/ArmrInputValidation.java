package renlera.api.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;

/**
 * The {@code validate(...)} declaration of an http rule: which inputs are checked and how.
 */
public interface ArmrInputValidation extends ArmrObject {
    /**
     * Returns the names of the checked parameters, cookies or headers; empty for method checks.
     */
    ArmrList getTargets();

    /**
     * Which kind of input is checked; for method checks the targets list is empty and the matchers
     * are HTTP methods.
     */
    ArmrHttpValidationType getType();

    /**
     * Returns the {@link renlera.api.http.matchers.ArmrPatternMatcher}s, or for method checks the
     * {@link renlera.api.http.matchers.ArmrHttpMethodMatcher}s.
     */
    ArmrList getBuiltInMatchers();

    /**
     * True when the declaration gives its own regular expression, which getRegexPattern returns.
     */
    ArmrBoolean hasRegexPattern();

    ArmrString getRegexPattern();
}
