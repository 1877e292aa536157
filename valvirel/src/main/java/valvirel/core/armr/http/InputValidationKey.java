/*
 * An immutable lookup key that pairs a URI with a lowercased name. Keys whose names differ only in
 * letter case are equal, while their URIs must match exactly.
 */
package valvirel.core.armr.http;

import valvirel.core.utils.ObjectsUtils;

final class InputValidationKey {

	private final String uri;
	private final String lowercaseName;
	private final int hashCode;

	static InputValidationKey keyFor(String uri, String name) {
		return new InputValidationKey(uri, name);
	}

	private InputValidationKey(String uri, String name) {
		this.uri = uri;
		// toLowerCase uses the default locale, and a null name throws NullPointerException here.
		this.lowercaseName = name.toLowerCase();
		// Computed once because both fields are final, and built from the same two fields that
		// equals compares.
		this.hashCode = ObjectsUtils.hash(lowercaseName, uri);
	}

	public String getUri() {
		return uri;
	}

	public String getName() {
		return lowercaseName;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof InputValidationKey)) {
			return false;
		}
		InputValidationKey key = (InputValidationKey) o;
		return ObjectsUtils.equals(uri, key.uri) && ObjectsUtils.equals(lowercaseName, key.lowercaseName);
	}

	@Override
	public String toString() {
		return "InputValidationKey [uri:" + uri + ", lowercaseName:" + lowercaseName + "]";
	}

}
