/*
 * String pipeline stage that accepts a value only when it is non-null and
 * StringUtils.isSignedInteger approves it, and reports the INTEGER matcher name as its validation
 * description.
 */
package valvirel.core.armr.pipeline.stages;

import renlera.api.http.matchers.ArmrPatternMatcher;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;
import valvirel.core.utils.StringUtils;

@Inaccessible
public class AsciiIntegerStage extends PipelineStage<String> {
    public AsciiIntegerStage(final String value, final PipelineAction<String> action) {
        super(value, action);
    }

    @Override
    public String correct(final String value) {
        return "";
    }

    @Override
    public final boolean isValid(final String value) {
        // The null test comes first, so with short-circuit evaluation StringUtils is never called
        // with null, and a null value is always rejected.
        return value != null && StringUtils.isSignedInteger(value);
    }

    @Override
    public String getValidationDescription() {
        return ArmrPatternMatcher.INTEGER.getName().toString();
    }
}
