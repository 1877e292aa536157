/*
 * Classifies the construct that starts at the current offset of an HTML buffer so a caller can
 * choose how to lex it. identify looks at up to three characters after '<' and passes '<!'
 * sequences to identifyMarkupDeclarationToken, which separates comments, doctypes and bogus
 * comments.
 */
package valvirel.core.lexer.html;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.LexerUtils;
import valvirel.core.lexer.html.token.HtmlDocumentSyntaxToken;

final class HtmlDocumentSyntaxTokenSelector {

    static HtmlDocumentSyntaxToken identify(final DataWrapper data) {
        int offset = data.offset;
        // <!-- ... -->
        // <!doctype ... >
        // </ ... >
        // < ... >
        if (data.charAt(offset) != '<') {
            return HtmlDocumentSyntaxToken.CONTENT;
        }
        // Three characters from offset must be present before a tag kind is chosen, so a buffer
        // ending in "<a" yields INCOMPLETE.
        if (offset + 2 >= data.end) {
            return HtmlDocumentSyntaxToken.INCOMPLETE;
        }
        final char ch = data.charAt(offset + 1);
        if (LexerUtils.isAsciiLetter(ch)) {
            return HtmlDocumentSyntaxToken.START_TAG;
        }
        switch (ch) {
            case '/':
                if (LexerUtils.isAsciiLetter(data.charAt(offset + 2))) {
                    return HtmlDocumentSyntaxToken.END_TAG;
                }
            // A '/' not followed by a letter, as in "</>" or "</ x", falls through into this case
            // and yields BOGUS_COMMENT.
            case '?':
                return HtmlDocumentSyntaxToken.BOGUS_COMMENT;
            case '!':
                return identifyMarkupDeclarationToken(data);
            default:
                return HtmlDocumentSyntaxToken.CONTENT;
        }
    }

    private static HtmlDocumentSyntaxToken identifyMarkupDeclarationToken(final DataWrapper data) {
        final int commentMatch = data.match("<!--");
        // Results above 2 count as the comment opener: only a result equal to the opener length
        // gives COMMENT, a smaller one gives INCOMPLETE. The doctype check below follows the same
        // rule.
        if (commentMatch > 2) {
            return commentMatch == HtmlCommentLexer.START_OF_COMMENT_LENGTH ? HtmlDocumentSyntaxToken.COMMENT : HtmlDocumentSyntaxToken.INCOMPLETE;
        }
        final int docTypeMatch = data.matchIgnoreCase("<!DOCTYPE");
        if (docTypeMatch > 2) {
            return docTypeMatch == HtmlDocTypeLexer.START_OF_DOCTYPE_LENGTH ? HtmlDocumentSyntaxToken.DOCTYPE : HtmlDocumentSyntaxToken.INCOMPLETE;
        }
        return HtmlDocumentSyntaxToken.BOGUS_COMMENT;
    }

}
