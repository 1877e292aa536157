/*
 * Lexes the attribute part of an HTML tag in a streaming buffer, from after the tag name to the
 * closing '>' or '/>'. loaded prepares the state and may skip the whole tag in one scan. Each lex
 * call then skips whitespace and slashes, picks the next token from lastToken and the next
 * character, parses it, and passes its start and end offsets to each registered HtmlTagConsumer in
 * turn. Reaching the end of the tag unloads this lexer from the LexerStack, and unloaded resets
 * the consumers.
 */
package valvirel.core.lexer.html;

import drlvm.unsafe.Inaccessible;

import valvirel.core.config.VMLog;
import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.LexerStack;
import valvirel.core.lexer.LexerUtils;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StreamingLexer;
import valvirel.core.lexer.html.consumer.HtmlTagConsumer;
import valvirel.core.lexer.html.consumer.HtmlTagConsumersStore;
import valvirel.core.lexer.html.token.HtmlTagAttributeSyntaxToken;
import valvirel.core.lexer.html.token.HtmlTagToken;

@Inaccessible
public final class HtmlTagLexer extends StreamingLexer {

    private static final String SELF_CLOSING_TAG_END = "/>";

    private static final int SELF_CLOSING_TAG_END_LENGTH = "/>".length();

    private final LexerStack lexerStack;

    private final HtmlTagConsumersStore htmlTagConsumersStore;

    /**
     * Kind of the last token parsed with a passing result; identifyNextToken uses it as the state
     * of a small state machine.
     */
    private HtmlTagAttributeSyntaxToken lastToken;

    /**
     * While non-null, loaded skips the fast scan; unloaded clears it when the tag closed with
     * "/>".
     */
    private HtmlTagToken activeTagToken;

    public HtmlTagLexer(final LexerStack lexerStack, final HtmlTagConsumersStore htmlTagConsumersStore) {
        this.lexerStack = lexerStack;
        this.htmlTagConsumersStore = htmlTagConsumersStore;
    }

    @Override
    public Result lex(final DataWrapper data) {
        Result result = Result.PASS;
        if (data.available() > 0) {
            for (;;) {
                // Whitespace and slashes may alternate, so both are skipped in a loop; if the
                // buffer runs out here, the call passes with lastToken unchanged.
                data.offset = LexerUtils.skipWhitespace(data, data.offset);
                if (data.offset == data.end) {
                    return Result.PASS;
                }
                // Skip / tokens. These could be <br/>, <br />, < br //> etc.
                if (data.charAt(data.offset) == '/' && (data.offset + 1 < data.end || !data.startsWith(SELF_CLOSING_TAG_END, data.offset))) {
                    data.offset++;
                    continue;
                }
                break;
            }
            final HtmlTagAttributeSyntaxToken nextToken = identifyNextToken(data);
            result = parseNextToken(nextToken, data);
            // Only a passing result advances the state; a parser that runs out of data leaves
            // data.offset at the token start, so the same token is identified again.
            if (result.pass) {
                lastToken = nextToken;
            }
        }
        return result;
    }

    @Override
    public Result loaded(final LexerStack stack, final DataWrapper data) {
        // With no taint data and no active tag token, attributes are not tokenized:
        // rapidParseToEnd looks for the closing '>' and, when it is in the buffer, the lexer is
        // unloaded at once.
        if (data.getTaintData() == null && activeTagToken == null) {
            if (rapidParseToEnd(data, data.offset)) {
                return stack.unloadLexer(this, data);
            }
        }
        // Otherwise lex starts as if the tag name was just read, so the first token can be a name,
        // a nameless '=' or the end of tag.
        lastToken = HtmlTagAttributeSyntaxToken.TAG_NAME;
        return Result.PASS;
    }

    @Override
    public Result unloaded(final LexerStack stack, final DataWrapper data) {
        // After parseEndOfTag or the fast scan, data.offset sits just past the tag end; "/>" right
        // before it means the tag was self-closing, so no tag stays active.
        final int selfClosingTagStart = data.offset - SELF_CLOSING_TAG_END_LENGTH;
        if (selfClosingTagStart >= 0 && data.startsWith(SELF_CLOSING_TAG_END, selfClosingTagStart)) {
            activeTagToken = null;
        }
        for (final HtmlTagConsumer htmlTagConsumer : htmlTagConsumersStore.getHtmlTagConsumers()) {
            htmlTagConsumer.reset();
        }
        return Result.PASS;
    }

    private HtmlTagAttributeSyntaxToken identifyNextToken(final DataWrapper data) {
        HtmlTagAttributeSyntaxToken nextToken = null;
        // After a name, '=' starts a value; otherwise the end of tag or another valueless
        // attribute follows. After '=', a quote picks a quoted value. From other states a bare '='
        // gives EQUALS_WITHOUT_NAME; in "<a =x>" the "x" is then read as an attribute name, since
        // that state falls into the last branch.
        if (lastToken == HtmlTagAttributeSyntaxToken.ATTRIBUTE_NAME) {
            if (isAttributeEquals(data, data.offset)) {
                nextToken = HtmlTagAttributeSyntaxToken.EQUALS;
            } else {
                nextToken = identifyEndOfTagToken(data);
                if (nextToken == null) {
                    nextToken = HtmlTagAttributeSyntaxToken.ATTRIBUTE_NAME;
                }
            }
        } else if (lastToken == HtmlTagAttributeSyntaxToken.EQUALS) {
            if (isQuotedAttributeValue(data, data.offset)) {
                nextToken = HtmlTagAttributeSyntaxToken.QUOTED_ATTRIBUTE_VALUE;
            } else {
                nextToken = identifyEndOfTagToken(data);
                if (nextToken == null) {
                    nextToken = HtmlTagAttributeSyntaxToken.UNQUOTED_ATTRIBUTE_VALUE;
                }
            }
        } else if (lastToken != HtmlTagAttributeSyntaxToken.END_OF_TAG) {
            if (isAttributeEquals(data, data.offset)) {
                nextToken = HtmlTagAttributeSyntaxToken.EQUALS_WITHOUT_NAME;
            } else {
                nextToken = identifyEndOfTagToken(data);
                if (nextToken == null) {
                    nextToken = HtmlTagAttributeSyntaxToken.ATTRIBUTE_NAME;
                }
            }
        }
        // Reached only when lastToken is END_OF_TAG, because every branch above sets a token.
        if (nextToken == null) {
            VMLog.__assert(false, "invalid next token state");
        }
        return nextToken;
    }

    private Result parseNextToken(final HtmlTagAttributeSyntaxToken nextToken, final DataWrapper data) {
        switch (nextToken) {
            case ATTRIBUTE_NAME:
                return parseAttributeName(data);
            case UNQUOTED_ATTRIBUTE_VALUE:
                return parseUnquotedAttributeValue(data);
            case QUOTED_ATTRIBUTE_VALUE:
                return parseQuotedAttributeValue(data);
            case END_OF_TAG:
                return parseEndOfTag(data);
            case EQUALS:
            case EQUALS_WITHOUT_NAME:
                return parseAttributeEquals(data);
            // identifyNextToken never returns TAG_NAME, so this case passes without moving.
            case TAG_NAME:
                return Result.PASS;
            // The INCOMPLETE token from identifyEndOfTagToken lands here.
            default:
                return Result.INCOMPLETE;
        }
    }

    /**
     * Returns the offset after a '>' or "/>" at offset, offset itself when neither starts there,
     * and -1 when a '/' is the last available character. A '/' followed by anything else still
     * returns one past the slash, so callers comparing the result with offset treat a lone '/' as
     * a terminator.
     */
    static int skipEndOfTag(final DataWrapper data, int offset) {
        char ch = data.charAt(offset);
        if (ch == '/') {
            offset++;
            if (offset >= data.end) {
                return -1;
            }
            ch = data.charAt(offset);
        }
        if (ch == '>') {
            offset++;
        }
        return offset;
    }

    private Result parseAttributeName(final DataWrapper data) {
        int offset = data.offset;
        final int start = offset;
        final int end = data.end;
        while (offset < end) {
            // -1 means the buffer ends on a '/' that could still become "/>", so the name is
            // rescanned later.
            final int endOfTagTokenIndex = skipEndOfTag(data, offset);
            if (endOfTagTokenIndex < 0) {
                return Result.INCOMPLETE;
            }
            final char ch = data.charAt(offset);
            // A name ends at '=', '/', '>' or whitespace; for "id=x" scanned from 0 it stops at 2
            // and consumers get the range 0 to 2.
            if (endOfTagTokenIndex > offset || ch == '=' || ch == '/' || LexerUtils.isWhitespace(data, offset)) {
                // data.offset moves before the consumers run, so a failing consumer result is
                // returned with the name already consumed.
                data.offset = offset;
                for (final HtmlTagConsumer htmlTagConsumer : htmlTagConsumersStore.getHtmlTagConsumers()) {
                    final Result result = htmlTagConsumer.consumeAttributeName(data, start, data.offset);
                    if (!result.pass) {
                        return result;
                    }
                }
                return Result.PASS;
            }
            offset++;
        }
        // Running out of data leaves data.offset at the name start for a rescan.
        return Result.INCOMPLETE;
    }

    private Result parseAttributeEquals(final DataWrapper data) {
        data.moveOffset(1);
        return Result.PASS;
    }

    private Result parseUnquotedAttributeValue(final DataWrapper data) {
        final int start = data.offset;
        // The first character is already known not to be whitespace, a quote or a tag end, so the
        // scan starts after it.
        int offset = start + 1;
        final int end = data.end;
        while (offset < end) {
            final int endOfTagTokenIndex = skipEndOfTag(data, offset);
            if (endOfTagTokenIndex < 0) {
                data.offset = start;
                return Result.INCOMPLETE;
            }
            // Whitespace, '>' or a '/' ends an unquoted value, so in "href=a/b>" the value is "a".
            if (endOfTagTokenIndex > offset || LexerUtils.isWhitespace(data, offset)) {
                data.offset = offset;
                for (final HtmlTagConsumer htmlTagConsumer : htmlTagConsumersStore.getHtmlTagConsumers()) {
                    final Result result = htmlTagConsumer.consumeUnquotedAttributeValue(data, start, data.offset);
                    if (!result.pass) {
                        return result;
                    }
                }
                return Result.PASS;
            }
            offset++;
        }
        return Result.INCOMPLETE;
    }

    private Result parseQuotedAttributeValue(final DataWrapper data) {
        final int start = data.offset;
        final char ch = data.charAt(start);
        int offset = start + 1;
        final int end = data.end;
        while (offset < end) {
            // Only the opening quote character closes the value and no escapes are recognized; the
            // range given to consumers includes both quotes.
            if (data.charAt(offset) == ch) {
                // Move past the closing quote.
                data.offset = offset + 1;
                for (final HtmlTagConsumer htmlTagConsumer : htmlTagConsumersStore.getHtmlTagConsumers()) {
                    final Result result = htmlTagConsumer.consumeQuotedAttributeValue(data, start, data.offset);
                    if (!result.pass) {
                        return result;
                    }
                }
                return Result.PASS;
            }
            offset++;
        }
        // Without a closing quote data.offset stays at the opening quote.
        return Result.INCOMPLETE;
    }

    private Result parseEndOfTag(final DataWrapper data) {
        final int start = data.offset;
        int offset = skipEndOfTag(data, start);
        if (offset >= 0) {
            data.offset = offset;
            for (final HtmlTagConsumer htmlTagConsumer : htmlTagConsumersStore.getHtmlTagConsumers()) {
                final Result result = htmlTagConsumer.consumeTagEnd(data, start, data.offset);
                if (!result.pass) {
                    return result;
                }
            }
            // The result of unloading this lexer becomes the result of lex.
            return lexerStack.unloadLexer(this, data);
        }
        return Result.INCOMPLETE;
    }

    private HtmlTagAttributeSyntaxToken identifyEndOfTagToken(final DataWrapper data) {
        final int start = data.offset;
        // Check if attributes end here.
        final int endOfTagTokenIndex = skipEndOfTag(data, start);
        // A result above start means '>' or "/>" is at start; -1 means a trailing '/' awaits more
        // input; null lets the caller choose a name or value token.
        if (endOfTagTokenIndex > start) {
            return HtmlTagAttributeSyntaxToken.END_OF_TAG;
        }
        if (endOfTagTokenIndex < 0) {
            return HtmlTagAttributeSyntaxToken.INCOMPLETE;
        }
        return null;
    }

    private boolean isAttributeEquals(final DataWrapper data, final int offset) {
        return data.charAt(offset) == '=';
    }

    private boolean isQuotedAttributeValue(final DataWrapper data, final int offset) {
        return data.charAt(offset) == '\'' || data.charAt(offset) == '"';
    }

    /**
     * Scans for the closing '>' without tokenizing and jumps over quoted values, so a '>' inside
     * quotes does not count. For a="x>y"> the scan jumps to the second '"' and stops at the last
     * '>'. On success data.offset is set past the '>'. If the buffer ends first or a quote is
     * unclosed, it returns false and leaves data.offset unchanged.
     */
    private static boolean rapidParseToEnd(final DataWrapper data, int offset) {
        while (offset < data.end) {
            char ch = data.charAt(offset);
            if (ch == '=') {
                offset++;
                while (offset < data.end) {
                    ch = data.charAt(offset);
                    // Characters up to and including space are skipped between '=' and the value.
                    if (ch <= ' ') {
                        offset++;
                    } else {
                        break;
                    }
                }
                if (ch == '"' || ch == '\'') {
                    final int index = data.indexOf(ch, offset + 1);
                    // The offset lands on the closing quote, which the next pass steps over; an
                    // unclosed quote ends the scan.
                    offset = index >= 0 ? index : data.end;
                    continue;
                }
                if (ch == '>') {
                    data.offset = offset + 1;
                    return true;
                }
            } else if (ch == '>') {
                data.offset = offset + 1;
                return true;
            }
            offset++;
        }
        return false;
    }

    public void setActiveTagToken(final HtmlTagToken activeTagToken) {
        this.activeTagToken = activeTagToken;
    }

    public HtmlTagToken getActiveTagToken() {
        return activeTagToken;
    }
}
