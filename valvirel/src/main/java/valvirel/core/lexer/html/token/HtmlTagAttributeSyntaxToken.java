/*
 * Labels pieces inside a tag: names, equals signs, quoted or unquoted values, tag end, incomplete
 * input.
 */
package valvirel.core.lexer.html.token;

import drlvm.unsafe.Inaccessible;

@Inaccessible
public enum HtmlTagAttributeSyntaxToken {
	TAG_NAME,
	ATTRIBUTE_NAME,
	EQUALS,
	EQUALS_WITHOUT_NAME,
	UNQUOTED_ATTRIBUTE_VALUE,
	QUOTED_ATTRIBUTE_VALUE,
	END_OF_TAG,
	INCOMPLETE,
	
}
