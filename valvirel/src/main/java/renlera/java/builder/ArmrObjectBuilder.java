package renlera.java.builder;

/**
 * Builds one ARMR value from the parts given to it.
 *
 * @param <T> the value built
 */
public interface ArmrObjectBuilder<T> {
    /**
     * Builds the value from the parts set so far. No parts are passed here.
     */
    T createArmrObject();
}
