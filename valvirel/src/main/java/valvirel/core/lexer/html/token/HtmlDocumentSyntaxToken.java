/*
 * Labels kinds of HTML document syntax: tags, content, doctype, comments and incomplete input.
 */
package valvirel.core.lexer.html.token;

import drlvm.unsafe.Inaccessible;

@Inaccessible
public enum HtmlDocumentSyntaxToken {
	START_TAG,
	END_TAG,
	CONTENT,
	DOCTYPE,
	COMMENT,
	BOGUS_COMMENT,
	INCOMPLETE,
}
