/*
 * Redirects invokedynamic string-concatenation call sites from StringConcatFactory to
 * StringConcatFactoryTrampoline. The class-level visitClass(ClassFileInfo) first filters classes.
 * It requires a Java 9+ host. It skips classes under valvirel/ and java/lang/invoke/. It accepts a
 * class only if getMethodrefClass reports StringConcatFactory for some constant-pool index. Once a
 * class is accepted, consumeInvokeDynamicInsn handles any bootstrap matching
 * makeConcatWithConstants or makeConcat with their exact descriptors. It emits a replacement
 * instruction through the injector and returns true, so the original instruction is consumed.
 */
package valvirel.core.recompiler;

import org.objectweb.asm.Handle;

import valvirel.core.trampolines.StringConcatFactoryTrampoline;

final public class StringConcatFactoryConsumer
    extends MethodConsumer {

    private static final String STRING_CONCAT_FACTORY =
        "java/lang/invoke/StringConcatFactory";

    private static final String MAKE_CONCAT_WITH_CONSTANTS_NAME =
        "makeConcatWithConstants";

    // The descriptor returns CallSite on JDK 9, JDK 10 and later
    private static final String MAKE_CONCAT_WITH_CONSTANTS_DESC =
        "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/invoke/CallSite;";

    private static final String MAKE_CONCAT_NAME = "makeConcat";

    private static final String MAKE_CONCAT_DESC =
        "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;";

    /**
     * ASM handles take internal names, so dots become slashes, for example a.b.C becomes a/b/C.
     */
    private static final String TRAMPOLINE_CLASS =
        StringConcatFactoryTrampoline.class.getName().replace('.', '/');


    @Override
    public boolean visitClass(final ClassFileInfo info) {

        if (!JREInfo.getHostInfo().isJava9Plus()) {
            return false;
        }

        // Leave our own classes and java.lang.invoke untouched
        final String className = info.getName();
        if (className.startsWith("valvirel/") || className.startsWith("java/lang/invoke/")) {
            return false;
        }

        final int lastCpIdx = info.getConstantPoolCount();

        // Constant-pool indices start at 1 because index 0 is unused in the class-file format, and
        // the count is an exclusive upper bound.
        for (int i = 1; i < lastCpIdx; i++) {
            String constantClass = info.getMethodrefClass(i);
            if (constantClass != null && constantClass.equals(STRING_CONCAT_FACTORY)) {
                return true;
            }
        }

        return false;
    }
    
    @Override
    public MethodConsumer visitClass(ReentrantClassVisitor cv) {
        // A null result skips the class entirely; only accepted classes get the superclass's
        // consumer.
        return visitClass(cv.getClassFileInfo()) ? super.visitClass(cv) : null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean consumeInvokeDynamicInsn(
        final String name,
        final String desc,
        final Handle bootstrapMethodHandle,
        final Object... bootstrapMethodArguments) {

        if (isStringConcatFactoryTrap(bootstrapMethodHandle)) {

            // Tag, name and descriptor are copied unchanged, so the trampoline must declare a
            // static bootstrap with the same name and descriptor; the false flag marks its owner
            // as a class, not an interface.
            Handle trampolineHandle = new Handle(
                bootstrapMethodHandle.getTag(),
                TRAMPOLINE_CLASS,
                bootstrapMethodHandle.getName(),
                bootstrapMethodHandle.getDesc(),
                false
            );

            getInjector().visitInvokeDynamicInsn(
                name,
                desc,
                trampolineHandle,
                bootstrapMethodArguments
            );

            return true;
        }

        return false;
    }

    /**
     * Owner, name and descriptor must all match exactly; a bootstrap with any other descriptor is
     * left alone and the instruction passes through.
     */
    private static boolean isStringConcatFactoryTrap(Handle bootstrapMethod) {

        if (bootstrapMethod.getOwner().equals(STRING_CONCAT_FACTORY)) {

            final String name = bootstrapMethod.getName();
            final String desc = bootstrapMethod.getDesc();

            if (name.equals(MAKE_CONCAT_WITH_CONSTANTS_NAME) &&
                desc.equals(MAKE_CONCAT_WITH_CONSTANTS_DESC)) {
                return true;
            }

            if (name.equals(MAKE_CONCAT_NAME) && desc.equals(MAKE_CONCAT_DESC)) {
                return true;
            }
        }

        return false;
    }
}
