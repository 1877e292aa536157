package valvirel.core.agent;

import org.objectweb.asm.Opcodes;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.core.trampolines.LatestUserDefinedLoaderTrampoline;

/**
 * Passes the result of every call to VM.latestUserDefinedLoader() (as made by ObjectInputStream to
 * resolve classes) through LatestUserDefinedLoaderTrampoline.latestUserDefinedLoader(), so that a
 * loader of the agent found on the stack is replaced by the application's.
 */
public final class LatestUserDefinedLoaderConsumer extends MethodConsumer {
    /**
     * Both owners are matched, because the VM class sits in jdk/internal/misc on Java 9+ and in
     * sun/misc before that.
     */
    private static final String[] VM_CLASSES = {"jdk/internal/misc/VM", "sun/misc/VM"};
    private static final String METHOD_NAME = "latestUserDefinedLoader";
    private static final String METHOD_DESC = "()Ljava/lang/ClassLoader;";

    /**
     * Internal name form, as bytecode instructions need.
     */
    private static final String latestUserDefinedLoaderTrampoline =
            LatestUserDefinedLoaderTrampoline.class.getName().replace('.', '/');

    private LatestUserDefinedLoaderConsumer(final ReentrantClassVisitor classVisitor) {
        super(classVisitor);
    }

    private static boolean isVMClass(final String name) {
        for (final String vmClass : VM_CLASSES) {
            if (vmClass.equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean visitClass(final ClassFileInfo cfi) {
        // Only classes whose constant pool refers to VM.latestUserDefinedLoader() are instrumented.
        for (int i = 1, count = cfi.getConstantPoolCount(); i < count; i++) {
            // Constant pool indices start at 1, since the class file format never uses entry 0. A
            // null owner (not a method reference) is skipped.
            final String owner = cfi.getMethodrefClass(i);
            if (owner != null && isVMClass(owner)
                    && METHOD_NAME.equals(cfi.getMethodrefName(i))
                    && METHOD_DESC.equals(cfi.getMethodrefDescriptor(i))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public MethodConsumer visitClass(final ReentrantClassVisitor reentrantClassVisitor) {
        // Returning null means classes without such a call get no consumer, so their methods are
        // not scanned instruction by instruction.
        if (visitClass(reentrantClassVisitor.getClassFileInfo())) {
            return new LatestUserDefinedLoaderConsumer(reentrantClassVisitor);
        } else {
            return null;
        }
    }

    @Override
    public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        // Only an INVOKESTATIC that matches owner, name and descriptor is rewritten. Returning
        // false leaves every other instruction to be emitted as it is.
        if (opcode != Opcodes.INVOKESTATIC || !isVMClass(owner) || !METHOD_NAME.equals(name) || !METHOD_DESC.equals(desc)) {
            return false;
        }
        // The original call stays; its result goes through the trampoline, which keeps the stack
        // shape: one ClassLoader in, one out.
        getInjector().visitMethodInsn(opcode, owner, name, desc, itf);
        // The descriptor must stay in step with
        // LatestUserDefinedLoaderTrampoline.latestUserDefinedLoader(ClassLoader). Otherwise the
        // rewritten class fails with a linkage error when it runs.
        getInjector().visitMethodInsn(Opcodes.INVOKESTATIC,
                latestUserDefinedLoaderTrampoline,
                "latestUserDefinedLoader",
                "(Ljava/lang/ClassLoader;)Ljava/lang/ClassLoader;",
                false);
        return true;
    }
}
