package renlera.api;

/**
 * A bare word of the ARMR language, such as {@code linux}, {@code database} or a declaration name.
 * <p>
 * Constants are equal when their texts are equal, whatever subclass made them, so a parsed
 * {@code database} equals the name of {@code ArmrInput.DATABASE}. Subclasses only give the text
 * through {@link #toString()}.
 */
public abstract class ArmrConstant implements ArmrObject {

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ArmrConstant)) {
            return false;
        }
        // String.valueOf turns a null text into "null", so a subclass whose toString gives null
        // matches the text "null" and does not throw.
        return String.valueOf(toString()).equals(String.valueOf(obj.toString()));
    }

    @Override
    public int hashCode() {
        // Hashes the same text that equals compares, so equal constants from different subclasses
        // hash alike.
        return String.valueOf(toString()).hashCode();
    }
}
