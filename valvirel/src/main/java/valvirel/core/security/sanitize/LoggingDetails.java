/*
 * Carries the class and label that describe where the value being sanitized came from, and
 * Inspector updates it as it descends. The static helpers build labels of the form PREFIX["name"],
 * and getPlainAttribute pulls the name back out.
 */
package valvirel.core.security.sanitize;

public class LoggingDetails {
	/**
	 * Defaults to String.class. update replaces it with the class of the object that holds the
	 * value, not the class of the value itself.
	 */
	private Class<?> cls = String.class;
	private String attribute;
	
	public LoggingDetails() {
		this(LoggingDetails.unnamedString());
	}
	
	public LoggingDetails(String attribute) {
		this.attribute = attribute;
	}
	
	public Class<?> getCls() {
		return cls;
	}
	
	public String getFormattedAttribute() {
		return attribute;
	}
	
	/**
	 * Takes the text between the first and last double quote, e.g. MAP_KEY["id"] gives id. The
	 * default UNNAMED_STRING has no quote and gives an empty string.
	 */
	public String getPlainAttribute() {
		int start = attribute.indexOf('"') + 1;
		if (start == 0) {
			return "";
		}
		int end = attribute.lastIndexOf('"');
		return attribute.substring(start, end);
	}
	
	public void update(Object arg, String newAttribute) {
		update(arg.getClass(), newAttribute);
	}
	
	public void update(Class<?> cls, String newAttribute) {
		this.cls = cls;
		this.attribute = newAttribute;
	}
	
	public static String unnamedString() {
		return "UNNAMED_STRING";
	}
	
	public static String requestPathVariable(String attribute) {
		return "REQUEST_PATH_VARIABLE[\"" + attribute + "\"]";
	}
	
	public static String requestParameter(String attribute) {
		return "REQUEST_PARAM[\"" + attribute + "\"]";
	}
	
	public static String requestParameterMap(String attribute) {
		return "REQUEST_PARAM_MAP[\"" + attribute + "\"]";
	}
	
	public static String requestParameterValues(String attribute) {
		return "REQUEST_PARAM_VALUES[\"" + attribute + "\"]";
	}
	
	public static String mapKey(String attribute) {
		return "MAP_KEY[\"" + attribute + "\"]";
	}
	
	public static String objectField(String attribute) {
		return "OBJECT_FIELD[\"" + attribute + "\"]";
	}
	
	public static String multipartFormDataParameter(String attribute) {
		return "MULTIPART_FORM_DATA_PARAMETER[\"" + attribute + "\"]";
	}
	
	public static String multipartFormDataFile(String attribute) {
		return "MULTIPART_FORM_DATA_FILE[\"" + attribute + "\"]";
	}
}
