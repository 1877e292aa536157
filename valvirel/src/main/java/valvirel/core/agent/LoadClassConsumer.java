package valvirel.core.agent;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.core.trampolines.LoadClassTrampoline;

/**
 * Injects a call to the LoadClassTrampoline.loadClass() function at the
 * start of the non-static, non-abstract, non-native loadClass methods of
 * classes that may be class loaders.
 */
public final class LoadClassConsumer extends MethodConsumer {
    private static final String IBM_JVM_BOOTSTRAP_CLASS_LOADER = "com/ibm/oti/vm/BootstrapClassLoader";
    /**
     * Internal name form, as bytecode instructions need, e.g. a.b.C becomes a/b/C.
     */
    private static final String loadClassTrampoline = LoadClassTrampoline.class.getName().replace('.','/');

    private boolean isLoadClassMethod;

    private LoadClassConsumer(final ReentrantClassVisitor classVisitor) {
        super(classVisitor);
    }

    @Override
    public boolean visitClass(final ClassFileInfo cfi) {
        // Not going to hook interfaces or enums
        final int modifiers = cfi.getModifiers();
        // Interfaces and enums can never be class loaders.
        if ((modifiers & Opcodes.ACC_INTERFACE) != 0 ||
                (modifiers & Opcodes.ACC_ENUM) != 0) {
            return false;
        }

        // Don't instrument classes that cannot extend java.lang.ClassLoader
        final String superclass = cfi.getSuperclass();
        final String name = cfi.getName();
        // A direct subclass of Object cannot be a loader; ClassLoader itself is the one exception.
        if ("java/lang/Object".equals(superclass) &&
                !"java/lang/ClassLoader".equals(name)) {
            return false;
        }

        // IBM BootstrapClassLoader
        if (name.equals(IBM_JVM_BOOTSTRAP_CLASS_LOADER)) {
            return false;
        }

        /*
         * Superclasses are not looked at; only the class's own "loadClass"
         * methods decide whether it is instrumented.  A class that extends
         * a loader without reimplementing "loadClass" is not instrumented,
         * but java.lang.ClassLoader itself is, so the hierarchy still
         * gets checked.
         */
        return (cfi.hasMethod("loadClass", "(Ljava/lang/String;)Ljava/lang/Class;") ||
                cfi.hasMethod("loadClass", "(Ljava/lang/String;Z)Ljava/lang/Class;"));
    }

    @Override
    public MethodConsumer visitClass(final ReentrantClassVisitor reentrantClassVisitor) {
        if (visitClass(reentrantClassVisitor.getClassFileInfo())) {
            return new LoadClassConsumer(reentrantClassVisitor);
        } else {
            return null;
        }
    }

    @Override
    public boolean consumeMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // loadClass() is not static, abstract or native
        isLoadClassMethod =
                !((access & Opcodes.ACC_STATIC) != 0|| (access & Opcodes.ACC_ABSTRACT) != 0 ||
                        (access & Opcodes.ACC_NATIVE) != 0) &&
                        name.equals("loadClass") &&
                        (desc.equals("(Ljava/lang/String;)Ljava/lang/Class;") ||
                                desc.equals("(Ljava/lang/String;Z)Ljava/lang/Class;"));

        return super.consumeMethod(access, name, desc, signature, exceptions);
    }

    @Override
    public boolean consumeCode() {
        if (isLoadClassMethod) {
            // Two slots hold the receiver and the name argument pushed below.
            getInjector().allocTempStack(2);
            getInjector().injectVarInsn(Opcodes.ALOAD, 0);
            getInjector().injectVarInsn(Opcodes.ALOAD, 1);
            getInjector().visitMethodInsn(Opcodes.INVOKESTATIC,
                    loadClassTrampoline,
                    "loadClass",
                    "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Class;",
                    false);
            // The saved frame lets the jump target below reuse the stack state from just after the
            // call.
            getInjector().saveFrame();
            // A non-null trampoline result is returned at once; on null the duplicate is popped
            // and the original loadClass body runs.
            getInjector().visitInsn(Opcodes.DUP);
            Label label = new Label();
            getInjector().visitJumpInsn(Opcodes.IFNULL, label);
            getInjector().visitInsn(Opcodes.ARETURN);
            getInjector().visitSavedFrame(label);
            getInjector().visitInsn(Opcodes.POP);
        }

        // Returning false leaves the original code in place after the injected prefix.
        return false;
    }
}
