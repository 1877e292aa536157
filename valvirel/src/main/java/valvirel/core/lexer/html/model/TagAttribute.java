/*
 * Pairs a fixed attribute name with a mutable value and remembers the constructor value as the
 * default, so reset can return the attribute to its starting state.
 */
package valvirel.core.lexer.html.model;

import valvirel.core.lexer.html.token.HtmlAttributeToken;

public class TagAttribute {
	
	/**
	 * Package-visible; in the code shown it is only cleared by reset and printed by toString.
	 */
	boolean hasValueBeenParsed = false;
	private final HtmlAttributeToken attributeName;
	private String attributeValue;
	private final String attributeDefaultValue;
	
	public TagAttribute( final HtmlAttributeToken attributeName, final String attributeValue ) {
		super();
		this.attributeName  	  = attributeName;
		this.attributeValue 	  = attributeValue;
		// Captured once here, so reset always restores the constructor value, e.g. "GET" for a
		// method attribute, whatever setAttributeValue stored since.
		this.attributeDefaultValue = this.attributeValue;
	}
	
	public HtmlAttributeToken getAttributeName() {
		return attributeName;
	}
	
	public String getAttributeValue() {
		return attributeValue;
	}

	public void setAttributeValue(String attributeValue) {
		this.attributeValue = attributeValue;
	}

	/**
	 * Resets the tag attribute to its default value
	 */
	public void reset(){
		this.attributeValue = this.attributeDefaultValue;
		hasValueBeenParsed = false;
	}
	@Override
	public String toString() {
		return "TagAttribute [hasValueBeenParsed=" + hasValueBeenParsed + "," 
				+ "attributeName=" + attributeName + "," 
				+ "attributeValue="	+ attributeValue + "," 
				+ "attributeDefaultValue=" + attributeDefaultValue
				+ "]";
	}		
}
