package valvirel.core.armr.pipeline.stages;

import renlera.api.http.matchers.ArmrPatternMatcher;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

/**
 * Validation stage that accepts a non-empty string of ASCII letters and digits only; correct()
 * always returns an empty string, not a repaired value.
 */
@Inaccessible
public class AlphanumericStage extends PipelineStage<String> {
    public AlphanumericStage(final String value, final PipelineAction<String> action) {
        super(value, action);
    }

    @Override
    public String correct(final String value) {
        return "";
    }

    @Override
    public final boolean isValid(final String value) {
        if (value == null || value.length() == 0) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            // Only the ASCII ranges count, so accented letters and non-ASCII digits fail, unlike
            // Character.isLetterOrDigit.
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getValidationDescription() {
        // The description comes from the matcher's name, not from this class, so it stays in step
        // with the matching pattern constant.
        return ArmrPatternMatcher.ALPHANUMERIC.getName().toString();
    }
}
