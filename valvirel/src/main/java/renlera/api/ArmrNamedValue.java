package renlera.api;

/**
 * A {@code name: value} pair, as written in parameter lists and dictionaries.
 */
public interface ArmrNamedValue extends ArmrObject {
    /**
     * Names compare by text, whatever subclass produced them.
     */
    ArmrConstant getName();

    ArmrObject getArmrObject();
}
