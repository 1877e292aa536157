package valvirel.core.lexer.html.consumer;

import drlvm.unsafe.Inaccessible;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.html.HtmlTagLexer;

/**
 * Consumers are used to consume tokens found by an HTML lexer.
 * Consumers may do nothing, check low-level properties, make policy decisions,
 * or construct their own internal models of HTML.
 */
@Inaccessible
public abstract class HtmlTagConsumer {

    /**
     * Shared with subclasses to ask which tag is currently active.
     */
    protected final HtmlTagLexer lexer;

    /**
     * Creates a new HTML tag consumer using the given lexer.
     *
     * @param lexer the lexer
     */
    public HtmlTagConsumer(final HtmlTagLexer lexer) {
        this.lexer = lexer;
    }

    /**
     * Consumes the start tag token.
     *
     * @param wrapper  the wrapper
     * @param position the position of the start tag token
     * @return the action
     */
    public Result consumeStartTag(final DataWrapper wrapper, final int position) {
        // Every hook passes by default, so a subclass overrides only the tokens it inspects.
        return Result.PASS;
    }

    /**
     * Consumes the tag name.
     *
     * @param wrapper the wrapper
     * @param start   the start location
     * @param end     the end location
     * @return the action
     */
    public Result consumeTagName(final DataWrapper wrapper, final int start, final int end) {
        return Result.PASS;
    }

    /**
     * Consumes the attribute name.
     *
     * @param wrapper the wrapper
     * @param start   the start location
     * @param end     the end location
     * @return the action
     */
    public Result consumeAttributeName(final DataWrapper wrapper, final int start, final int end) {
        return Result.PASS;
    }

    /**
     * Consumes an unquoted attribute value.
     *
     * @param wrapper the wrapper
     * @param start   the start location
     * @param end     the end location
     * @return the action
     */
    public Result consumeUnquotedAttributeValue(final DataWrapper wrapper, final int start, final int end) {
        return Result.PASS;
    }

    /**
     * Consumes a quoted attribute value.
     *
     * @param wrapper the wrapper
     * @param start   the start location
     * @param end     the end location
     * @return the action
     */
    public Result consumeQuotedAttributeValue(final DataWrapper wrapper, final int start, final int end) {
        return Result.PASS;
    }

    /**
     * Consumes the end of a start tag token.
     *
     * @param wrapper the wrapper
     * @param start   the start location
     * @param end     the end location
     * @return the action
     */
    public Result consumeTagEnd(final DataWrapper wrapper, final int start, final int end) {
        return Result.PASS;
    }

    /**
     * Consumes a close tag token.
     *
     * @param wrapper the wrapper
     * @param start   the start location
     * @param end     the end location
     * @return the action
     */
    public Result consumeCloseTag(final DataWrapper wrapper, final int start, final int end) {
        return Result.PASS;
    }

    /**
     * Resets the consumer.
     */
    public abstract void reset();
}
