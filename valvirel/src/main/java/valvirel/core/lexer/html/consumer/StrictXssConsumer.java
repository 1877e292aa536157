package valvirel.core.lexer.html.consumer;

import drlvm.unsafe.Inaccessible;

import java.util.Set;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.LexerUtils;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.html.HtmlTagLexer;
import valvirel.core.tainting.TaintSource;

/**
 * Consumer that prevents XSS attacks at a cost to user experience. Checks if tainted data appears in any location
 * that should not contain potentially malicious content within a tag. Will be highly effective at preventing attacks,
 * but cases such as malformed input on unknown browser versions will prevent correct user functionality.
 */
@Inaccessible
public class StrictXssConsumer extends HtmlTagConsumer {

    /** Stores any known taint sources */
    protected final Set<TaintSource> taintSources;

    /** Whether the current tag has been closed */
    protected boolean isTagClosed;

    public StrictXssConsumer(final HtmlTagLexer lexer, final Set<TaintSource> taintSources) {

        super(lexer);

        // Shared by subclasses for every taint check.
        this.taintSources = taintSources;
    }

    @Override
    public void reset() {
    }

    /**
     * Mutate if tainted, as user can inject content into the initial tag start
     *
     * @param wrapper  the wrapper containing HTML data
     * @param position the position of the html tag start token
     * @return the action directive of the consumer
     */
    @Override
    public Result consumeStartTag(DataWrapper wrapper, int position) {
        // Any taint on the opening bracket means the user can start a new tag.
        return wrapper.isTainted(position, taintSources) ? Result.syntaxMutation(wrapper, position) : Result.PASS;
    }

    /**
     * Mutate if any part is tainted, as user can inject content into the tag name
     *
     * @param wrapper the wrapper containing HTML data
     * @param start   tag name start data location
     * @param end     tag name end data location
     * @return the action directive of the consumer
     */
    @Override
    public Result consumeTagName(DataWrapper wrapper, int start, int end) {
        return wrapper.checkAtLeastOneTainted(start, end, taintSources) ? Result.syntaxMutation(wrapper, start) : Result.PASS;
    }

    /**
     * Mutate if any part is tainted, as user can inject content into the attribute name
     *
     * @param wrapper the wrapper containing HTML data
     * @param start   attribute name start data location
     * @param end     attribute name end data location
     * @return the action directive of the consumer
     */
    @Override
    public Result consumeAttributeName(DataWrapper wrapper, int start, int end) {
        return wrapper.checkAtLeastOneTainted(start, end, taintSources) ? Result.syntaxMutation(wrapper, start) : Result.PASS;
    }

    /**
     * Mutate if the unquoted attribute value has whitespace that ends at the tainted data.
     * <p>
     * It is valid for attribute values to be unquoted, though considered bad practice.
     * When tainted data is outside of quotes and contains whitespace as its ending,
     * this means that the user was able to inject additional attributes that would otherwise be
     * considered to be after the current attribute.
     * <p/>
     * Example exploit:
     * <p/>
     * {@code
     * <div id=x `onfocus=alert('XSS')` />
     * }
     *
     * @param wrapper the wrapper containing HTML data
     * @param start   attribute value start data location
     * @param end     attribute value end data location
     * @return the action directive of the consumer
     */
    @Override
    public Result consumeUnquotedAttributeValue(DataWrapper wrapper, int start, int end) {

        /* If end was whitespace, see if following characters are also tainted.
         * If so, then they have user injected the start of another attribute */
        if (LexerUtils.isWhitespace(wrapper, end) && wrapper.isTainted(end, taintSources)) {
            // Skips the whitespace to test the first following character; taint there means an
            // injected attribute begins.
            if (wrapper.isTainted(LexerUtils.skipWhitespace(wrapper, end + 1), taintSources)) {
                return Result.syntaxMutation(wrapper, start);
            }
        }

        return Result.PASS;
    }


    /**
     * Mutate if the quoted attribute contains tainted data at its bounds.
     * Subtract 1 from the attribute end location to simulate a Single data match.
     *
     * @param wrapper the wrapper containing HTML data
     * @param start   attribute value start data location
     * @param end     attribute value end data location
     * @return the action directive of the consumer
     */
    @Override
    public Result consumeQuotedAttributeValue(DataWrapper wrapper, int start, int end) {
        // The bound is reduced by one to treat end as inclusive when comparing both edges.
        return wrapper.checkTaintedBounds(start, end - 1, taintSources) ? Result.syntaxMutation(wrapper, start) : Result.PASS;
    }

    /**
     * Checks if at least one character in the tag end location is tainted.
     * if so, mutate.
     *
     * @param wrapper the wrapper containing HTML data
     * @param start   tag end start data location
     * @param end     tag end end data location
     * @return the action directive of the consumer
     */
    @Override
    public Result consumeTagEnd(DataWrapper wrapper, int start, int end) {

        /* If the tag is self-closing, then it counts as a close tag */
        if (end - start == 2) {
            // A two-character "/>" counts as a close for reset purposes.
            isTagClosed = true;
        }
        return wrapper.checkAtLeastOneTainted(start, end, taintSources) ? Result.syntaxMutation(wrapper, start) : Result.PASS;
    }

    /**
     * Consumes a close tag.
     * Any tainted data found in this area will cause a mutation.
     *
     * @param wrapper the wrapper containing HTML data
     * @param start   close-tag start data location
     * @param end     total close tag end location
     * @return the action directive of the consumer
     */
    @Override
    public Result consumeCloseTag(DataWrapper wrapper, int start, int end) {

        // Marked before the taint check so the close is recorded even when mutating.
        isTagClosed = true;
        return wrapper.checkAtLeastOneTainted(start, end, taintSources) ? Result.syntaxMutation(wrapper, start) : Result.PASS;
    }
}
