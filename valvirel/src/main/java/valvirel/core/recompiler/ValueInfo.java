/*
 * Maps ASM Types, or method descriptors, to a coarse value kind. VOID and each primitive get their
 * own constant, while arrays and objects both collapse to OBJECT. getArgumentInfo returns one
 * entry per parameter in declaration order, and getReturnInfo classifies the return type.
 * COMPOUND, SKIP and ERROR are never produced by these methods.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import org.objectweb.asm.Type;

@Inaccessible
public enum ValueInfo {
    VOID,
    BOOLEAN,
    CHAR,
    BYTE,
    SHORT,
    INT,
    FLOAT,
    LONG,
    DOUBLE,
    OBJECT,
    COMPOUND,
    SKIP,
    ERROR;

    public static final Class TYPE = ValueInfo.class;

    public static ValueInfo[] getArgumentInfo(final String desc) {
        return getArgumentInfo(Type.getArgumentTypes(desc));
    }

    public static ValueInfo getReturnInfo(final String desc) {
        return getInfo(Type.getReturnType(desc));
    }

    /**
     * For example, descriptor (I[JLjava/lang/String;)V gives [INT, OBJECT, OBJECT] here and VOID
     * from getReturnInfo; an empty parameter list gives an empty array.
     */
    public static ValueInfo[] getArgumentInfo(final Type[] types) {

        ValueInfo[] info = new ValueInfo[types.length];

        for (int i = 0 ; i < types.length ; i++) {
            info[i] = getInfo(types[i]);
        }

        return info;
    }

    public static ValueInfo getInfo(final Type type) {

        switch (type.getSort()) {

            case Type.VOID:
                return VOID;

            case Type.BOOLEAN:
                return BOOLEAN;

            case Type.CHAR:
                return CHAR;

            case Type.BYTE:
                return BYTE;

            case Type.SHORT:
                return SHORT;

            case Type.INT:
                return INT;

            case Type.FLOAT:
                return FLOAT;

            case Type.LONG:
                return LONG;

            case Type.DOUBLE:
                return DOUBLE;

            case Type.ARRAY:
            case Type.OBJECT:
                return OBJECT;

            // Any other sort, such as a method Type, is rejected with a RecompilerError.
            default:
                throw RecompilerError.invalidState();

        }

    }

}
