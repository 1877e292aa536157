/*
 * Runtime exception with a message, an optional cause and the ArmrApp it concerns, which is null
 * unless the app constructor is used.
 */
package renlera.java;

import renlera.api.core.ArmrApp;

public class InvalidArmrAppException extends RuntimeException {
	private final ArmrApp invalidApp;

	public InvalidArmrAppException(ArmrApp invalidApp, String message) {
		super(message);
		this.invalidApp = invalidApp;
	}

	public InvalidArmrAppException(String message) {
		super(message);
		invalidApp = null;
	}

	public InvalidArmrAppException(String message, Throwable t) {
		super(message, t);
		invalidApp = null;
	}
}
