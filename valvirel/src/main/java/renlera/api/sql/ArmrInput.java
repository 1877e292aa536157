package renlera.api.sql;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;

import valvirel.core.utils.ObjectsUtils;

/**
 * Represents a {@code data_input} used in dataflow filters
 * Mainly used to communicate between reasoning and patches to determine where the
 * potentially dangerous data is coming from.
 */
public class ArmrInput implements ArmrObject {
    private final ArmrConstant name;

    /**
     * Cached once in the constructor; this is sound because name is final.
     */
    private final int hashCode;

    private ArmrInput(ArmrConstant name){
        this.name = name;
        hashCode = ObjectsUtils.hash(name);
    }

    /**
     * HTTP reuses the name of the HTTP rule type, so looking up that rule type's name gives this
     * input.
     */
    public static ArmrInput HTTP = new ArmrInput(ArmrRuleType.HTTP.getName());
    /**
     * The other inputs use anonymous constants; constants compare by text, so valueOf finds them
     * from a parsed constant of the same text.
     */
    public static ArmrInput DATABASE = new ArmrInput(new ArmrConstant() {

        @Override
        public String toString() {
            return "database";
        }
    });
    public static ArmrInput DESERIALIZATION = new ArmrInput(new ArmrConstant() {

        @Override
        public String toString() {
            return "deserialization";
        }
    });
    /**
     * valueOf searches only these; a new input must be added here as well as declared.
     */
    private static final ArmrInput[] VALUES = new ArmrInput[]{HTTP, DATABASE, DESERIALIZATION};

    public ArmrConstant getName() {
        return name;
    }

    /**
     * Linear search in VALUES order; returns null when no input matches, including when name is
     * null.
     */
    public static ArmrInput valueOf(ArmrConstant name) {
        for(ArmrInput input : VALUES) {
            if(input.getName().equals(name)) {
                return input;
            }
        }
        return null;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public String toString() {
        return name.toString();
    }

    @Override
    public boolean equals(Object other) {

        // Same instance, quick path.
        if(this == other) {
            return true;
        }

        if(!(other instanceof ArmrInput)) {
            return false;
        }

        ArmrInput otherinput = (ArmrInput) other;

        // Inputs compare by name alone, matching the hash taken from name in the constructor.
        return ObjectsUtils.equals(name, otherinput.name);
    }
}
