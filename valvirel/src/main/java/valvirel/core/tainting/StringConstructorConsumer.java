/*
 * Rewrites bytecode so that each one-argument constructor of String, StringBuilder, StringBuffer
 * or CharSequence whose argument is also one of these types is followed by a static call to the
 * string-constructor trampoline, with the new object and the argument as its parameters.
 * visitClass scans a class's constant pool to decide whether the class holds any such constructor
 * call. consumeMethodInsn then emits the call plus the trampoline call for each match and returns
 * true; otherwise it returns false and emits nothing.
 */
package valvirel.core.tainting;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;

public final class StringConstructorConsumer extends MethodConsumer {
    private static final String[] TYPES = new String[] {
        "java/lang/String",
            "java/lang/StringBuilder",
            "java/lang/StringBuffer",
            "java/lang/CharSequence"
    };

    private static boolean isTaintedType(String type) {
        for(String s : TYPES) {
            if(type.equals(s))
                return true;
        }
        return false;
    }

    @Override
    public boolean visitClass(ClassFileInfo c) {
        // Classes that are one of the listed string types are never rewritten.
        if(isTaintedType(c.getName()))
            return false;

        int cplen = c.getConstantPoolCount();

        // Constant pool indices start at 1; an entry with no method-reference class comes back
        // null and is skipped.
        for(int idx = 1; idx < cplen; ++idx) {
            final String methodrefClass = c.getMethodrefClass(idx);

            if(methodrefClass != null) {
                if(isTaintedType(methodrefClass) && c.getMethodrefName(idx).equals("<init>")) {
                    if(isTaintedDescriptor(c.getMethodrefDescriptor(idx)))
                        return true;
                }
            }
        }
        return false;
    }

    private static boolean isTaintedDescriptor(String descriptor) {
        final Type[] args = Type.getArgumentTypes(descriptor);
        // Only a single argument qualifies, e.g. (Ljava/lang/String;)V matches but
        // (Ljava/lang/String;I)V and ([C)V do not.
        if(args.length == 1 && isTaintedType(args[0].getInternalName()))
            return true;

        return false;
    }

    @Override
    public boolean consumeMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
        if(name.equals("<init>") && isTaintedType(owner)) {
            if(isTaintedDescriptor(descriptor)){
                consumeSingleArgConstructor(opcode, owner, name, descriptor, isInterface);
                return true;
            }
        }

        return false;
    }

    private void consumeSingleArgConstructor(int opcode, String owner, String name, String descriptor, boolean isInterface) {
        // Room for the duplicated receiver and argument.
        getInjector().allocTempStack(2);
        // stack: o, s -> o, s, o, s
        getInjector().visitInsn(Opcodes.DUP2);
        // The constructor consumes the top pair, and the copies stay on the stack for the
        // trampoline.
        getInjector().visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        /**
         *  stack for init: o, s -> _
         *  stack for trampoline: o, s -> _
         */
        getInjector().visitMethodInsn(
                Opcodes.INVOKESTATIC,
                ProGuardNames.valvirel_core_trampolines_StringConstructorTrampoline.replace('.', '/'),
                "init",
                toTrampolineDescriptor(owner, descriptor),
                false
        );
    }
    
    private static String toTrampolineDescriptor(String owner, String descriptor) {
        StringBuilder builder = new StringBuilder();
        builder.append("(L").append(owner).append(";");
        // Adds the owner as a first parameter and keeps the rest, e.g. java/lang/String with
        // (Ljava/lang/StringBuilder;)V gives (Ljava/lang/String;Ljava/lang/StringBuilder;)V.
        builder.append(descriptor, 1, descriptor.length());

        return builder.toString();
    }
}
