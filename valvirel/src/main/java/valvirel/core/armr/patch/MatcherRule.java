package valvirel.core.armr.patch;

/**
 * A filter for Patch objects.
 *
 * @param <T> the type of the parameter to pass in
 */
public interface MatcherRule<T> {
    /**
     * Whether or not this rule matches the Patch and the parameter.
     *
     * @param patch the patch object to inspect
     * @param obj the object to test
     * @return true if the parameters match this object, otherwise false
     */
    boolean match(Patch patch, T obj);
}
