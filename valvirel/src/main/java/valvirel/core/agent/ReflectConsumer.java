/*
 * Rewrites classes that call Method.invoke(Object, Object[]) so that each such call first goes
 * through ReflectTrampoline.invoke. visitClass scans the constant pool to decide whether a class
 * gets a consumer at all, and consumeMethodInsn replaces each matching call with injected
 * bytecode. If ActionTrampoline.isReturn accepts the trampoline's result, returnObject turns that
 * result into the value of the call. Otherwise the result is dropped and the original invoke runs
 * with its saved operands.
 */
package valvirel.core.agent;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.DataFlowTable;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodInjector;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.core.trampolines.ActionTrampoline;
import valvirel.core.trampolines.ReflectTrampoline;

/**
 * Intercepts calls to Method.invoke().
 */
public final class ReflectConsumer extends MethodConsumer implements Opcodes {
    /**
     * Each entry is a method name followed directly by its descriptor, which is the form the two
     * regionMatches calls in isTargetMethod expect.
     */
    private static final String[] PRE_HOOKS = new String[] {
            "invoke(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;",
    };

    private DataFlowTable dataFlowTable;
    private int accessFlags;
    private String methodName;
    private String methodDesc;

    private ReflectConsumer(final ReentrantClassVisitor cv) {
        super(cv);
    }

    private boolean isTargetClass(final String name) {
        return name.equals("java/lang/reflect/Method");
    }

    @Override
    public boolean visitClass(final ClassFileInfo cfi) {
        final String cname = cfi.getName();
        // Classes under valvirel/ include ReflectTrampolineImpl, whose own Method.invoke calls
        // would otherwise be hooked again by the trampoline they serve.
        if (cname.startsWith("valvirel/") || isTargetClass(cname)) {
            return false;
        }
        // Constant pool indices start at 1. Entries for which getMethodrefClass returns null are
        // passed over, and the class qualifies as soon as one methodref names Method.invoke with
        // the hooked descriptor.
        for (int i = 1, cpc_size = cfi.getConstantPoolCount(); i < cpc_size; i++) {
            final String mrefClass = cfi.getMethodrefClass(i);
            if (mrefClass != null && isTargetClass(mrefClass)) {
                final String mrefName = cfi.getMethodrefName(i);
                final String mrefDesc = cfi.getMethodrefDescriptor(i);
                if (mrefName != null && mrefDesc != null) {
                    if (isTargetMethod(mrefName, mrefDesc)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isTargetMethod(final String name, final String desc) {
        return isTargetMethod(PRE_HOOKS, name, desc);
    }

    /**
     * For the name "invoke" (length 6), the first regionMatches compares entry characters 0 to 5
     * with the name. The second compares the entry from offset 6 onward with the whole descriptor.
     */
    private static boolean isTargetMethod(final String[] methods, final String name,
                                          final String desc) {
        for (final String method : methods) {
            if (method.regionMatches(0, name, 0, name.length()) &&
                    method.regionMatches(name.length(), desc, 0, desc.length())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public MethodConsumer visitClass(final ReentrantClassVisitor cv) {
        // Null means the class is left alone, because it holds no methodref to the hooked invoke.
        if (!visitClass(cv.getClassFileInfo())) {
            return null;
        }
        return new ReflectConsumer(cv);
    }

    @Override
    public boolean consumeMethod(final int access, final String name, final String desc, final String signature,
                                 final String[] exceptions) {
        // Remembers the enclosing method's access flags, name and descriptor while its
        // instructions are visited.
        accessFlags = access;
        methodName = name;
        methodDesc = desc;
        return false;
    }

    @Override
    public boolean consumeMethodInsn(final int opcode, final String owner, final String name,
                                     final String desc, final boolean itf) {
        if (!isTargetClass(owner)) {
            return false;
        }

        // The injected sequence emits the original call itself on its else path, which is why
        // injectPreHook returns true.
        if (isTargetMethod(PRE_HOOKS, name, desc)) {
            return injectPreHook(opcode, owner, name, desc);
        }

        return false;
    }

    private boolean injectPreHook(final int opcode, final String owner, final String name,
                                  final String desc) {
        getInjector().allocTempStack(2);
        // ASTORE pops the top first, so iVar receives the args array, iVar + 1 the receiver and
        // iVar + 2 the Method.
        final int iVar = getInjector().allocTempVariables(3);
        /* Pops parameters of the invocation from the stack. */
        getInjector().injectVarInsn(Opcodes.ASTORE, iVar);
        getInjector().injectVarInsn(Opcodes.ASTORE, iVar + 1);
        getInjector().injectVarInsn(Opcodes.ASTORE, iVar + 2);
        /* Restores parameters of the invocation onto the stack. */
        getInjector().injectVarInsn(Opcodes.ALOAD, iVar + 2);
        getInjector().injectVarInsn(Opcodes.ALOAD, iVar + 1);
        getInjector().injectVarInsn(Opcodes.ALOAD, iVar);

        getInjector().visitMethodInsn(Opcodes.INVOKESTATIC,
                ReflectTrampoline.class.getName().replace('.', '/'), "invoke",
                "(Ljava/lang/reflect/Method;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;",
                false);
        // One copy of the trampoline result is consumed by isReturn, and the other stays for
        // returnObject or for the POP on the else path.
        getInjector().visitInsn(Opcodes.DUP);
        getInjector().visitMethodInsn(Opcodes.INVOKESTATIC,
                ActionTrampoline.class.getName().replace('.', '/'), "isReturn",
                "(Ljava/lang/Object;)Z", false);

        /* IFEQ part */
        final Label ifEQLabel = new Label();
        final Label endIfLabel = new Label();
        // IFEQ jumps to the else part when isReturn yields false (0).
        getInjector().visitJumpInsn(Opcodes.IFEQ, ifEQLabel);
        /* Then part */
        final MethodInjector.Frame ifEQFrame = getInjector().saveFrame(null);

        // Leaves one Object on the stack, the same shape the original invoke would have left.
        getInjector().visitMethodInsn(Opcodes.INVOKESTATIC,
                ActionTrampoline.class.getName().replace('.', '/'), "returnObject",
                "(Ljava/lang/Object;)Ljava/lang/Object;", false);
        final MethodInjector.Frame endifFrame = getInjector().saveFrame(null);

        // Skips the else part so that the original call is not also made.
        getInjector().visitJumpInsn(Opcodes.GOTO, endIfLabel);
        /* Else part */
        getInjector().visitSavedFrame(ifEQFrame, ifEQLabel);
        // Discards the result that isReturn rejected before the original operands are restored.
        getInjector().visitInsn(Opcodes.POP);

        getInjector().injectVarInsn(Opcodes.ALOAD, iVar + 2);
        getInjector().injectVarInsn(Opcodes.ALOAD, iVar + 1);
        getInjector().injectVarInsn(Opcodes.ALOAD, iVar);

        // Method is a class, not an interface, so itf is false.
        getInjector().visitMethodInsn(opcode, owner, name, desc, false);
        // Both paths meet with one Object on the stack, so the code after the call sees exactly
        // what the unmodified invoke would have produced.
        getInjector().visitSavedFrame(endifFrame, endIfLabel);

        return true;
    }
}
