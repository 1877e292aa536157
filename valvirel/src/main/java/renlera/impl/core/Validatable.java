package renlera.impl.core;

/**
 * Something that validates and, when valid, produces a result.
 *
 * @param <T> the result
 * @param <E> the exception thrown when invalid
 */
public interface Validatable<T, E extends Exception> {
    /**
     * Throws E instead of returning a result when the object is invalid.
     */
    T validate() throws E;
}
