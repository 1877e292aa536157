/*
 * String pipeline stage that validates a non-null value against a regular expression compiled once
 * in the constructor, and describes itself as "Regex:" followed by the pattern text.
 */
package valvirel.core.armr.pipeline.stages;

import drlvm.unsafe.Inaccessible;

import java.util.regex.Pattern;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

@Inaccessible
public class RegexStage extends PipelineStage<String> {
    private final Pattern pattern;

    public RegexStage(final String value, final PipelineAction<String> action, final String regex) {
        super(value, action);
        // An invalid regex makes Pattern.compile throw PatternSyntaxException, so the stage cannot
        // be constructed.
        pattern = Pattern.compile(regex);
    }

    @Override
    public final String correct(final String value) {
        return "";
    }

    @Override
    public final boolean isValid(final String value) {
        // matches() requires the whole value to match, so with "\d+" the value "12a" fails.
        return value != null && pattern.matcher(value).matches();
    }

    @Override
    public String getValidationDescription() {
        return "Regex:" + pattern.pattern();
    }
}
