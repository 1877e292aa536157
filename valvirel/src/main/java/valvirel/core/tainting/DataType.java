/*
 * Maps the three exact CharSequence classes the taint backend handles to constants carrying their
 * class name and a fixed index from 0 to 2.
 */
package valvirel.core.tainting;

enum DataType {
	STRING("java.lang.String", 0),
	STRINGBUILDER("java.lang.StringBuilder", 1),
	STRINGBUFFER("java.lang.StringBuffer", 2);
	private final String typeName;
	private final int typeIndex;

	DataType(String typeName, int typeIndex) {
		this.typeName = typeName;
		this.typeIndex = typeIndex;
	}

	public String toString() {
		return this.typeName;
	}

	public int getIndex() {
		return this.typeIndex;
	}

	/**
	 * Exact class comparison, so any other CharSequence yields null; a null argument throws from
	 * getClass.
	 */
	public static DataType getType(CharSequence stringObj) {
		Class<?> stringClass = stringObj.getClass();
		if (stringClass == TaintBackend.STRING_CLASS)
			return STRING;
		if (stringClass == TaintBackend.STRING_BUILDER_CLASS)
			return STRINGBUILDER;
		if (stringClass == TaintBackend.STRING_BUFFER_CLASS)
			return STRINGBUFFER;
		return null;
	}
}
