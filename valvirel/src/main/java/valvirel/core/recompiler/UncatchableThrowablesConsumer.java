/*
 * Inserts a call to UncatchableThrowablesTrampoline.evaluate(Throwable) at the start of catch
 * handlers for Throwable or InvocationTargetException, passing the caught exception.
 * consumeTryCatchBlock records handler labels. When consumeLabel reaches one, that label becomes
 * pending, and the next instruction decides what happens. A POP is replaced by the call, which
 * uses up the exception just as POP did. An ASTORE is re-emitted, then followed by ALOAD and the
 * call. The other instruction hooks here clear the pending state, so only handlers beginning with
 * POP or ASTORE are instrumented. State resets per method.
 */
package valvirel.core.recompiler;

import java.util.LinkedList;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;

import valvirel.core.trampolines.UncatchableThrowablesTrampoline;

public class UncatchableThrowablesConsumer extends MethodConsumer {

    private static final String TRAMPOLINE_CLASS_NAME =
            UncatchableThrowablesTrampoline.class.getName().replace('.', '/');

    /**
     * Handler labels not yet reached; each is removed when reached, so one recorded entry
     * instruments at most one handler start.
     */
    private LinkedList<Label> allCatchBlockStartLabels;
    /**
     * Non-null only between a tracked handler label and the next instruction.
     */
    private Label pendingCatchBlockStartLabel;


    @Override
    public boolean consumeMethod(
            final int access,
            final String name,
            final String desc,
            final String signature,
            final String[] exceptions) {

        // Cleared per method so handler labels from a previous method cannot match labels here.
        if (allCatchBlockStartLabels != null) {
            allCatchBlockStartLabels.clear();
        }
        pendingCatchBlockStartLabel = null;

        return super.consumeMethod(access, name, desc, signature, exceptions);
    }

    @Override
    public boolean consumeLabel(final Label label) {

        // remove returns true only for a recorded handler, so ordinary labels leave the pending
        // state as it was.
        if (allCatchBlockStartLabels != null && allCatchBlockStartLabels.remove(label)) {
            pendingCatchBlockStartLabel = label;
        }

        return false;
    }

    @Override
    public boolean consumeInsn(final int opcode) {

        if (pendingCatchBlockStartLabel != null && opcode == Opcodes.POP) {

            getInjector().visitMethodInsn(
                    Opcodes.INVOKESTATIC,
                    TRAMPOLINE_CLASS_NAME,
                    "evaluate",
                    "(Ljava/lang/Throwable;)V",
                    false);

            pendingCatchBlockStartLabel = null;

            return true;
        }

        return noConsume();
    }

    @Override
    public boolean consumeVarInsn(final int opcode, final int var) {

        if (pendingCatchBlockStartLabel != null && opcode == Opcodes.ASTORE) {

            // Storing first keeps the local set as the original code expects; reloading gives
            // evaluate its argument, which it pops, leaving the stack as after the original
            // ASTORE.
            getInjector().injectVarInsn(opcode, var);
            getInjector().injectVarInsn(Opcodes.ALOAD, var);

            getInjector().visitMethodInsn(
                    Opcodes.INVOKESTATIC,
                    TRAMPOLINE_CLASS_NAME,
                    "evaluate",
                    "(Ljava/lang/Throwable;)V",
                    false);

            pendingCatchBlockStartLabel = null;

            return true;
        }

        return noConsume();
    }

    @Override
    public boolean consumeTryCatchBlock(
            final Label start,
            final Label end,
            final Label handler,
            final String type) {

        // Only these two exact type names are tracked; a null type (a finally handler) or any
        // other exception type is ignored.
        if ("java/lang/Throwable".equals(type)
                || "java/lang/reflect/InvocationTargetException".equals(type)) {

            if (allCatchBlockStartLabels == null) {
                allCatchBlockStartLabels = new LinkedList<>();
            }

            // Created lazily, so methods without such handlers allocate nothing.
            allCatchBlockStartLabels.addLast(handler);
        }

        return false;
    }

    // Operation that break up catch block detection
    private boolean noConsume() {
        pendingCatchBlockStartLabel = null;
        return false;
    }

    /**
     * Private, so instances come only from visitClass, one per visited class.
     */
    private UncatchableThrowablesConsumer(final ReentrantClassVisitor cv) {
        super(cv);
    }

    @Override
    public boolean visitClass(final ClassFileInfo info) {

        // Interface classes are never instrumented.
        if (info.isInterface()) {
            return false;
        }

        return true;
    }

    @Override
    public MethodConsumer visitClass(final ReentrantClassVisitor cv) {
        return new UncatchableThrowablesConsumer(cv);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean consumeIntInsn(final int opcode, final int operand) {
        return noConsume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean consumeTypeInsn(final int opcode, final String type) {
        return noConsume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean consumeMethodInsn(
            final int opcode, final String owner, final String name, final String desc, final boolean isInterface) {
        return noConsume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean consumeInvokeDynamicInsn(
            final String name,
            final String desc,
            final Handle bootstrapMethodHandle,
            final Object... bootstrapMethodArguments) {

        return noConsume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean consumeJumpInsn(final int opcode, final Label label) {
        return noConsume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean consumeLdcInsn(final Object cst) {
        return noConsume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean consumeIincInsn(final int var, final int increment) {
        return noConsume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean consumeTableSwitchInsn(
            int min,
            int max,
            Label dflt,
            Label... labels) {
        return noConsume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean consumeLookupSwitchInsn(
            Label dflt,
            int[] keys,
            Label[] labels) {
        return noConsume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean consumeMultiANewArrayInsn(String desc, int dims) {
        return noConsume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean consumeLocalVariable(
            final String name,
            final String desc,
            final String signature,
            final Label start,
            final Label end,
            final int index) {
        return noConsume();
    }
}
