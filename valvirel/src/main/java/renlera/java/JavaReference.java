package renlera.java;

import renlera.core.Reference;

import drlvm.unsafe.Inaccessible;

/**
 * Provides a wrapper for <code>java.lang.Object</code> as a {@link Reference}.
 */
@Inaccessible
public final class JavaReference extends Reference {
	/**
	 * Held as given, including null.
	 */
	private final Object reference;

	/**
	 * Constructor.
	 *
	 * @param reference    the reference to wrap.
	 */
	public JavaReference(Object reference) {
		this.reference = reference;
	}

	/**
	 * Produces the embedded <code>java.lang.Object</code>.
	 *
	 * @return  the embedded <code>java.lang.Object</code>.
	 */
	public Object toObject() {
		return reference;
	}
}
