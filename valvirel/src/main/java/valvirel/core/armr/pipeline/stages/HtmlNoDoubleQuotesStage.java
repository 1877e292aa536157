/*
 * String pipeline stage whose isValid rejects null and any value containing a double quote, and
 * which reports the HTML_NO_DOUBLE_QUOTES matcher name as its validation description.
 */
package valvirel.core.armr.pipeline.stages;

import renlera.api.http.matchers.ArmrPatternMatcher;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

@Inaccessible
public class HtmlNoDoubleQuotesStage extends PipelineStage<String> {
    /**
     * Checked with String.contains, so one double quote anywhere, as in a"b, makes the value
     * invalid, while an empty string passes.
     */
    private static final String NOT_ALLOWED_SEQ = "\"";

    public HtmlNoDoubleQuotesStage(final String value, final PipelineAction<String> action) {
        super(value, action);
    }

    @Override
    public String correct(final String value) {
        return "";
    }

    @Override
    public final boolean isValid(final String value) {
        return value != null && !value.contains(NOT_ALLOWED_SEQ);
    }

    @Override
    public String getValidationDescription() {
        return ArmrPatternMatcher.HTML_NO_DOUBLE_QUOTES.getName().toString();
    }
}
