/*
 * String pipeline stage that accepts signed integers holding no minus sign and can rewrite input
 * into a digits-only string. isValid leaves integer syntax to StringUtils.isSignedInteger and then
 * rejects any '-'. correct removes every '+' and '-' and replaces each other non-digit with '0'.
 */
package valvirel.core.armr.pipeline.stages;

import renlera.api.http.matchers.ArmrPatternMatcher;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;
import valvirel.core.utils.StringUtils;

@Inaccessible
public class AsciiPositiveIntegerStage extends PipelineStage<String> {
    public AsciiPositiveIntegerStage(final String value, final PipelineAction<String> action) {
        super(value, action);
    }

    @Override
    public String correct(final String value) {
        // A null input comes back as null, and an empty input produces an empty string.
        if(value == null) {
            return null;
        }
        final int length = value.length();
        final StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            final char c = value.charAt(i);
            // For example "-1a2" becomes "102": the '-' is dropped and 'a' becomes '0'.
            // Character.isDigit also accepts non-ASCII Unicode digits, which are kept unchanged.
            if(c != '+' && c != '-') {
                if (Character.isDigit(c)) {
                    builder.append(c);
                } else {
                    builder.append('0');
                }
            }
        }
        return builder.toString();
    }

    @Override
    public final boolean isValid(final String value) {
        if(value == null) {
            return false;
        }
        if(!StringUtils.isSignedInteger(value)) {
            return false;
        } else {
            // Only '-' is refused after the syntax check, so any '+' form that isSignedInteger
            // accepts stays valid.
            return !value.contains("-");
        }
    }

    @Override
    public String getValidationDescription() {
        return ArmrPatternMatcher.INTEGER_POSITIVE.getName().toString();
    }
}
