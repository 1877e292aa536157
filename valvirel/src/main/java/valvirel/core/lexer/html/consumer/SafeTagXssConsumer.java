package valvirel.core.lexer.html.consumer;

import java.util.Set;

import valvirel.core.jaf.xss.XssTokenVerifier;
import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.html.HtmlTagLexer;
import valvirel.core.lexer.html.token.HtmlTagToken;
import valvirel.core.tainting.TaintSource;

/**
 * Consumer that impartially prevents XSS attacks, but does not make incorrect assumptions about browser behavior
 * on known safe tags. Returns {@link Result#PASS} for known safe HTML tags while delegating to {@link StrictXssConsumer}
 * for any other values.
 */
public class SafeTagXssConsumer extends StrictXssConsumer {

    /**
     * Remembered from the opening bracket so later tag ends can be checked against the same taint
     * state.
     */
    private boolean isStartTagTainted;

    private boolean isTagNameTainted;

    private final XssTokenVerifier safeTokenVerifier = new XssTokenVerifier();

    public SafeTagXssConsumer(final HtmlTagLexer lexer, final Set<TaintSource> taintSources) {
        super(lexer, taintSources);

        isStartTagTainted = false;
        // Sets the field inherited from StrictXssConsumer; state is cleared by reset only after a
        // close.
        isTagClosed = false;
    }

    /**
     * If a tag has been closed, then reset the tag state
     */
    @Override
    public void reset() {

        // Reset keeps state while a tag is still open, so calls mid-tag do not lose the start-tag
        // taint.
        if (isTagClosed) {
            isStartTagTainted = false;
            isTagNameTainted = false;
            isTagClosed = false;
        }
    }

    /**
     * Saves whether the start tag is tainted to compare against the final tag end token.
     * There is no need to further delegate consumption.
     *
     * @param wrapper  the wrapper containing HTML data
     * @param position the position of the html tag start token
     * @return the action directive of the consumer
     */
    @Override
    public Result consumeStartTag(DataWrapper wrapper, int position) {

        isStartTagTainted = wrapper.isTainted(position, taintSources);
        return Result.PASS;
    }

    @Override
    public Result consumeTagName(DataWrapper wrapper, int start, int end) {

        // Recorded before the safety check so attribute checks see it even for safe tags.
        isTagNameTainted = wrapper.checkAtLeastOneTainted(start, end, taintSources);

        final HtmlTagToken activeTagToken = lexer.getActiveTagToken();

        return safeTokenVerifier.isTagSafe(activeTagToken) ? Result.PASS : super.consumeTagName(wrapper, start, end);
    }

    @Override
    public Result consumeAttributeName(DataWrapper wrapper, int start, int end) {

        final HtmlTagToken activeTagToken = lexer.getActiveTagToken();

        final boolean tokensVerified = safeTokenVerifier.isTagSafe(activeTagToken) &&
                !safeTokenVerifier.isUnsafeAttribute(wrapper, start, end) &&
                !safeTokenVerifier.isUnsafeEventHandler(wrapper, start, end);

        if (tokensVerified) {

            /* Mutate if the attribute name is fully tainted while the start tag and tag name are not */
            final boolean isInjectedAttribute = !isStartTagTainted && !isTagNameTainted &&
                    wrapper.checkFullyTainted(start, end, taintSources);

            return isInjectedAttribute ? Result.syntaxMutation(wrapper, start) : Result.PASS;
        } else {
            return super.consumeAttributeName(wrapper, start, end);
        }
    }

    @Override
    public Result consumeTagEnd(DataWrapper wrapper, int start, int end) {

        final HtmlTagToken activeTagToken = lexer.getActiveTagToken();
        if (safeTokenVerifier.isTagSafe(activeTagToken)) {

            /* A single-character tag end */
            if (end - start == 1) {
                if (isTagClosed) {
                    // Finds the nearest "</" before this end to check the whole close tag for
                    // mixed taint.
                    final int lastIndexOf = wrapper.lastIndexOf("</", start);

                    /* If partially tainted, then mutate */
                    if (lastIndexOf != -1 &&
                            wrapper.checkAtLeastOneTainted(lastIndexOf, end, taintSources) &&
                            !wrapper.checkFullyTainted(lastIndexOf, end, taintSources)) {
                        return Result.syntaxMutation(wrapper, start);
                    }
                } else {

                    /* If tainted state does not match, then invalid close tag state. */
                    if (isStartTagTainted && !wrapper.isTainted(start, taintSources) ||
                            !isStartTagTainted && wrapper.isTainted(start, taintSources)) {
                        return Result.syntaxMutation(wrapper, start);
                    }
                }
            }

            /* If the tag is self-closing, then it counts as a close tag. */
            else if (end - start == 2) {

                isTagClosed = true;

                /* If tainted state does not match, then this is an invalid close tag state. */
                if (isStartTagTainted && !wrapper.checkFullyTainted(start, end, taintSources) ||
                        !isStartTagTainted && wrapper.checkAtLeastOneTainted(start, end, taintSources)) {
                    return Result.syntaxMutation(wrapper, start);
                }
            }

            return Result.PASS;
        } else {
            return super.consumeTagEnd(wrapper, start, end);
        }
    }

    @Override
    public Result consumeCloseTag(DataWrapper wrapper, int start, int end) {

        // Set before delegating so reset can clear the tag state afterwards.
        isTagClosed = true;

        // Skips "</" and the final ">" to read only the tag name, e.g. "</b>" at 0..4 reads 2..3.
        final HtmlTagToken activeTagToken = HtmlTagToken.getHtmlTagToken(wrapper, start + 2, end - 1);

        return safeTokenVerifier.isTagSafe(activeTagToken) ? Result.PASS : super.consumeCloseTag(wrapper, start, end);
    }
}
