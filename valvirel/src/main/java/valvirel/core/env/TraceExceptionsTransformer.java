/*
 * Rewrites the bytecode of each class as it is first defined, so that every throw and every
 * exception handler passes the throwable and the class name to a static method of the trampoline.
 * The trampoline forwards to TraceExceptions through the nested implementation, which initialize
 * creates before it registers the transformer. For each method, the visitor collects the handler
 * labels from the try-catch entries, which ASM reports before the code. It then inserts a call
 * before the first instruction after each such label and before each athrow. The class bytes are
 * replaced only if something was inserted.
 */
package valvirel.core.env;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.IdentityHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.trampolines.TraceExceptionsTrampoline;

/**
 * Tracing of exceptions (com.obnonex.TraceExceptions): every class loaded after start reports to
 * {@link TraceExceptions} each throwable it throws (before each athrow) and each one it catches
 * (at the start of each handler), with the name of the class, through TraceExceptionsTrampoline.
 */
public final class TraceExceptionsTransformer implements ClassFileTransformer {

    /**
     * The internal, slash-separated name of the trampoline, as the invokestatic instruction needs
     * it.
     */
    private static final String TRAMPOLINE = TraceExceptionsTrampoline.TRACE_EXCEPTIONS_TRAMPOLINE_CLASS_NAME.replace('.', '/');
    /**
     * A static method taking the throwable and the class name and returning nothing.
     */
    private static final String TRACE_DESCRIPTOR = "(Ljava/lang/Throwable;Ljava/lang/String;)V";
    /**
     * Internal names are matched by prefix, so the agent's own classes, TraceExceptions among
     * them, and the ASM classes used here are never rewritten.
     */
    private static final String[] SKIPPED_PACKAGES = {"valvirel/", "obnonex/", "renlera/", "drlvm/", "org/objectweb/asm/"};

    private static boolean initialized;

    /**
     * Forwards the traced exceptions to TraceExceptions.
     */
    static final class TraceExceptionsTrampolineImpl extends TraceExceptionsTrampoline {
        @Override
        protected void traceCatchImpl(Throwable exception, String methodName) {
            TraceExceptions.traceCatch(exception, methodName);
        }

        @Override
        protected void traceThrowImpl(Throwable exception, String methodName) {
            TraceExceptions.traceThrow(exception, methodName);
        }
    }

    private TraceExceptionsTransformer() {
    }

    /**
     * Later calls return at once, so the transformer is added only once.
     */
    public static synchronized void initialize(Instrumentation inst) {
        if (initialized) {
            return;
        }
        initialized = true;
        // The constructor installs this instance as the target of the trampoline, so this comes
        // before any class is rewritten to call it.
        new TraceExceptionsTrampolineImpl();
        inst.addTransformer(new TraceExceptionsTransformer());
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // Only classes being defined for the first time are rewritten; classes without a name and
        // redefinitions are left as they are.
        if (className == null || classBeingRedefined != null || isSkipped(className)) {
            return null;
        }
        try {
            final ClassReader reader = new ClassReader(classfileBuffer);
            // With flags 0, the writer neither recomputes the maximum stack nor the frames. The
            // frames of the class are kept, and the maximum stack comes from visitMaxs.
            final ClassWriter writer = new ClassWriter(reader, 0);
            final String dottedName = className.replace('/', '.');
            // A one-element array lets the anonymous visitor report back whether any call was
            // inserted.
            final boolean[] modified = new boolean[1];
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                    return new TracingMethodVisitor(super.visitMethod(access, name, desc, signature, exceptions), dottedName, modified);
                }
            }, 0);
            // Returning null keeps the original bytes, so a class with no athrow and no handler is
            // not rewritten at all.
            return modified[0] ? writer.toByteArray() : null;
        } catch (Throwable t) {
            // Any failure while reading or writing leaves the class unchanged instead of failing
            // its definition.
            return null;
        }
    }

    private static boolean isSkipped(String className) {
        for (String prefix : SKIPPED_PACKAGES) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the trace calls. Each needs two more stack slots (the copy of the throwable and the
     * class name) and leaves the stack and the frames as they were.
     */
    private static final class TracingMethodVisitor extends MethodVisitor {
        private final String className;
        private final boolean[] modified;
        /**
         * Labels are compared by identity, and a handler shared by several try-catch entries is
         * stored once.
         */
        private final IdentityHashMap<Label, Boolean> handlers = new IdentityHashMap<Label, Boolean>();
        /**
         * Set at a handler label and cleared by the first instruction after it.
         */
        private boolean atHandler;

        TracingMethodVisitor(MethodVisitor mv, String className, boolean[] modified) {
            super(Opcodes.ASM9, mv);
            this.className = className;
            this.modified = modified;
        }

        @Override
        public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
            handlers.put(handler, Boolean.TRUE);
            super.visitTryCatchBlock(start, end, handler, type);
        }

        @Override
        public void visitLabel(Label label) {
            // The label is passed on first, so the handler still starts at the inserted call.
            super.visitLabel(label);
            if (handlers.containsKey(label)) {
                atHandler = true;
            }
        }

        /**
         * At a handler start or before athrow, the throwable is on top of the stack. DUP copies
         * it, the class name is pushed, and the call consumes both, so the original throwable
         * stays where it was.
         */
        private void trace(String method) {
            super.visitInsn(Opcodes.DUP);
            super.visitLdcInsn(className);
            super.visitMethodInsn(Opcodes.INVOKESTATIC, TRAMPOLINE, method, TRACE_DESCRIPTOR, false);
            modified[0] = true;
        }

        /**
         * The catch is traced before the first instruction of the handler, after its frame.
         */
        private void beforeInstruction() {
            // The flag is cleared first, so a handler gets only one catch trace.
            if (atHandler) {
                atHandler = false;
                trace("traceCatch");
            }
        }

        /**
         * Every kind of instruction calls beforeInstruction, while labels, frames and line numbers
         * do not, so the catch trace lands right before the first real instruction of the handler.
         * If a handler begins with athrow, its catch trace comes before the throw trace.
         */
        @Override
        public void visitInsn(int opcode) {
            beforeInstruction();
            if (opcode == Opcodes.ATHROW) {
                trace("traceThrow");
            }
            super.visitInsn(opcode);
        }

        @Override
        public void visitIntInsn(int opcode, int operand) {
            beforeInstruction();
            super.visitIntInsn(opcode, operand);
        }

        @Override
        public void visitVarInsn(int opcode, int var) {
            beforeInstruction();
            super.visitVarInsn(opcode, var);
        }

        @Override
        public void visitTypeInsn(int opcode, String type) {
            beforeInstruction();
            super.visitTypeInsn(opcode, type);
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String desc) {
            beforeInstruction();
            super.visitFieldInsn(opcode, owner, name, desc);
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
            beforeInstruction();
            super.visitMethodInsn(opcode, owner, name, desc, itf);
        }

        @Override
        public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
            beforeInstruction();
            super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
        }

        @Override
        public void visitJumpInsn(int opcode, Label label) {
            beforeInstruction();
            super.visitJumpInsn(opcode, label);
        }

        @Override
        public void visitLdcInsn(Object value) {
            beforeInstruction();
            super.visitLdcInsn(value);
        }

        @Override
        public void visitIincInsn(int var, int increment) {
            beforeInstruction();
            super.visitIincInsn(var, increment);
        }

        @Override
        public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
            beforeInstruction();
            super.visitTableSwitchInsn(min, max, dflt, labels);
        }

        @Override
        public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
            beforeInstruction();
            super.visitLookupSwitchInsn(dflt, keys, labels);
        }

        @Override
        public void visitMultiANewArrayInsn(String desc, int dims) {
            beforeInstruction();
            super.visitMultiANewArrayInsn(desc, dims);
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            // Each inserted call needs at most two extra slots, the copy and the class name, so a
            // method declared with a maximum stack of 3 gets 5.
            super.visitMaxs(maxStack + 2, maxLocals);
        }
    }
}
