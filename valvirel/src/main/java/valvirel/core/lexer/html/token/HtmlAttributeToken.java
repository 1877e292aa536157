/*
 * Names the tag attributes the lexer tracks, each carrying its lowercase HTML spelling.
 */
package valvirel.core.lexer.html.token;

import drlvm.unsafe.Inaccessible;

@Inaccessible
public enum HtmlAttributeToken {
	SRC("src"),
	HREF("href"),
	ACTION("action"),
	METHOD("method");
	
	private String value;
	HtmlAttributeToken( String value ) {
		this.value = value;
	}
	
	public String getValue() {
		return this.value;
	}
	
	/**
	 * Upper-cases the name for valueOf, so "Href" maps to HREF; unknown names throw
	 * IllegalArgumentException.
	 */
	public static HtmlAttributeToken getByName(String name){
		return HtmlAttributeToken.valueOf( name.toUpperCase());
	}
}
