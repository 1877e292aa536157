/*
 * String pipeline stage that accepts a value only when it is non-null and
 * StringUtils.isUnsignedInteger approves it, and reports the INTEGER_UNSIGNED matcher name as its
 * validation description.
 */
package valvirel.core.armr.pipeline.stages;

import renlera.api.http.matchers.ArmrPatternMatcher;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;
import valvirel.core.utils.StringUtils;

@Inaccessible
public class AsciiUnsignedIntegerStage extends PipelineStage<String> {
    public AsciiUnsignedIntegerStage(final String value, final PipelineAction<String> action) {
        super(value, action);
    }

    @Override
    public String correct(final String value) {
        return "";
    }

    @Override
    public final boolean isValid(final String value) {
        // The null test runs first, so StringUtils is never called with null, and a null value is
        // always rejected.
        return value != null && StringUtils.isUnsignedInteger(value);
    }

    @Override
    public String getValidationDescription() {
        return ArmrPatternMatcher.INTEGER_UNSIGNED.getName().toString();
    }
}
