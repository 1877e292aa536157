/*
 * String pipeline stage that accepts a value only when it exactly equals one of the strings given
 * at construction. Its description is "OneOf:" followed by that list.
 */
package valvirel.core.armr.pipeline.stages;

import drlvm.unsafe.Inaccessible;

import java.util.Arrays;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

@Inaccessible
public class OneOfStringsStage extends PipelineStage<String> {
    private final String[] allowedValues;

    public OneOfStringsStage(final String value, final PipelineAction<String> action, final String[] allowedValues) {
        super(value, action);

        this.allowedValues = allowedValues;
    }

    @Override
    public final String correct(final String value) {
        return "";
    }

    @Override
    public final boolean isValid(final String value) {
        if(value == null) {
            return false;
        }

        // A linear scan with allowedValue.equals(value), so matching is exact and case-sensitive:
        // with {"GET", "POST"}, "get" is rejected. An empty array rejects every value.
        for(final String allowedValue : allowedValues) {
            if(allowedValue.equals(value)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String getValidationDescription() {
        // Arrays.toString gives, for example, "OneOf:[GET, POST]".
        return "OneOf:" + Arrays.toString(allowedValues);
    }
}
