package renlera.api;

/**
 * Common type of every value an ARMR rule holds: strings, integers, constants, lists, named values
 * and the parts of rules built from them.
 */
public interface ArmrObject {
    /**
     * Line separator used by the toString() forms that print ARMR declarations.
     */
    String LINE_SEPARATOR = System.getProperty("line.separator", "\n");
}
