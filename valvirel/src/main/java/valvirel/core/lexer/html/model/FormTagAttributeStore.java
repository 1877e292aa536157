/*
 * Holds the action and method attributes of one form tag, starting from an empty action and a
 * "GET" method. Each value setter keeps only the first value it receives and strips one pair of
 * matching surrounding quotes; later calls are ignored until reset. The found flags change only
 * through their setters, separately from the value-set flags. reset restores both attributes to
 * their defaults and clears all four flags, so one store can serve form after form.
 */
package valvirel.core.lexer.html.model;

import valvirel.core.lexer.html.token.HtmlAttributeToken;

public class FormTagAttributeStore {

	/**
	 * The empty default is what getActionAttribute returns when no action value was set.
	 */
	private TagAttribute actionTagAttribute = new TagAttribute(HtmlAttributeToken.ACTION, "");
	private TagAttribute methodTagAttribute = new TagAttribute(HtmlAttributeToken.METHOD, "GET");
	
	private boolean actionTagAttributeFound 		   = false;
	private boolean methodTagAttributeFound 		   = false;
	/**
	 * Guard flags for the value setters, distinct from the found flags that callers set
	 * themselves.
	 */
	private boolean actionTagAttributeValueFound 	   = false;
	private boolean methodTagAttributeValueFound 	   = false;
	
	public TagAttribute getActionAttribute(){
		return actionTagAttribute;
	}
	
	public TagAttribute getMethodAttribute(){
		return methodTagAttribute;
	}
	
	
	public void setMethodTagAttributeValue( final String methodTagAttributeValue ) {
		// First value wins: with method values "post" then "get", the attribute stays "post" until
		// reset.
		if( !methodTagAttributeValueFound ) {
			methodTagAttribute.setAttributeValue( stripQuotes(methodTagAttributeValue) );
			methodTagAttributeValueFound = true;
		}
		
	}
	
	public void setActionTagAttributeValue( final String actionTagAttributeValue ) {
		if( !actionTagAttributeValueFound ) {
			actionTagAttribute.setAttributeValue(stripQuotes(actionTagAttributeValue));
			actionTagAttributeValueFound = true;
		}
		
	}
	
	public boolean isActionTagAttributeFound() {
		return actionTagAttributeFound;
	}
	
	public void setActionTagAttributeFound( final boolean actionTagAttributeFound ) {
		this.actionTagAttributeFound = actionTagAttributeFound;
	}
	
	public boolean isMethodTagAttributeFound() {
		return methodTagAttributeFound;
	}
	
	public void setMethodTagAttributeFound( final boolean methodTagAttributeFound ) {
		this.methodTagAttributeFound = methodTagAttributeFound;
	}
	
	/**
	 * Must be called before reusing the store, or earlier values would block new ones.
	 */
	public void reset(){
		actionTagAttribute.reset();
		methodTagAttribute.reset();
		actionTagAttributeFound = false;
		methodTagAttributeFound = false;
		actionTagAttributeValueFound = false;
		methodTagAttributeValueFound = false;
	}
	
	/**
	 * Removes one matching pair of outer quotes, e.g. "\"/login\"" becomes /login and 'get'
	 * becomes get; mismatched quotes such as 'x" are returned unchanged.
	 */
	private String stripQuotes( final String value ) {
		char first = value.charAt(0);
		char last  = value.charAt(value.length()-1);
		
		// A single quote character alone matches as both first and last, so at least two
		// characters are required before stripping.
		if( (value.length() >= 2) && ( ( (first == '\"') && (last == '\"') ) || ( (first == '\'') && (last == '\'') ) ) ){
			StringBuilder buf = new StringBuilder(value.length()-2); 
			
			// Copies only the characters between the quotes; a value of two quotes yields an empty
			// string.
			for( int index = 1; index < value.length()-1; index++ ) {
				buf.append(value.charAt(index));
			}
			
			return buf.toString();
		}
		
		return value;
	}
}
