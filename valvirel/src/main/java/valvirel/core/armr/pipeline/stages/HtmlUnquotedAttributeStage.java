/*
 * String pipeline stage that accepts a value only if it is non-null, not blank after trimming, and
 * free of every sequence in NOT_ALLOWED_SEQS. It reports the HTML_ATTRIBUTE_UNQUOTED matcher name
 * as its description.
 */
package valvirel.core.armr.pipeline.stages;

import renlera.api.http.matchers.ArmrPatternMatcher;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

@Inaccessible
public class HtmlUnquotedAttributeStage extends PipelineStage<String> {
    /**
     * Each entry is a substring that isValid rejects: whitespace characters, the three quote
     * characters including backtick, '=', '<' and '>'.
     */
    private static final String[] NOT_ALLOWED_SEQS = {
            "\r", "\f", "\n", "\t", " ",
            "\r", "\f", "\n", "\t", "\"", "'", "`", "=", "<", ">"
    };

    public HtmlUnquotedAttributeStage(final String value, final PipelineAction<String> action) {
        super(value, action);
    }

    @Override
    public String correct(final String value) {
        return "";
    }

    @Override
    public final boolean isValid(final String value) {
        if(value == null) {
            return false;
        }
        // String.trim removes leading and trailing characters at or below U+0020, so "" and "  "
        // are rejected here before the loop runs.
        if(value.trim().length() ==0) {
            return false;
        }
        for(final String notAllowedSeq : NOT_ALLOWED_SEQS) {
            if(value.contains(notAllowedSeq)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getValidationDescription() {
        return ArmrPatternMatcher.HTML_ATTRIBUTE_UNQUOTED.getName().toString();
    }
}
