/*
 * String pipeline stage that rejects any value holding a single quote, and whose correct escapes
 * each one as the HTML numeric reference in SAFE_SEQ. isValid and correct test the same
 * NOT_ALLOWED_SEQ, so running correct on a rejected non-null value yields one that isValid
 * accepts. A null value fails isValid and comes back from correct as null.
 */
package valvirel.core.armr.pipeline.stages;

import renlera.api.http.matchers.ArmrPatternMatcher;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

@Inaccessible
public class HtmlNoSingleQuotesStage extends PipelineStage<String> {
    private static final String NOT_ALLOWED_SEQ = "'";
    private static final String SAFE_SEQ = "&#39;";

    public HtmlNoSingleQuotesStage(final String value, final PipelineAction<String> action) {
        super(value, action);
    }

    @Override
    public String correct(final String value) {
        if(value == null) {
            return null;
        } else {
            // Each ' becomes &#39; so "it's" turns into "it&#39;s"; the escaped result holds no ',
            // so it passes isValid.
            return value.replace(NOT_ALLOWED_SEQ, SAFE_SEQ);
        }
    }

    @Override
    public final boolean isValid(final String value) {
        return value != null && !value.contains(NOT_ALLOWED_SEQ);
    }

    @Override
    public String getValidationDescription() {
        return ArmrPatternMatcher.HTML_NO_SINGLE_QUOTES.getName().toString();
    }
}
