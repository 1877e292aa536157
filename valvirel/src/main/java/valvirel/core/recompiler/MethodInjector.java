package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.IdentityHashMap;

import org.objectweb.asm.ConstantDynamic;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * The last visitor before the method writer. Original instructions (from ReentrantMethodVisitor)
 * and injected ones (from the consumers) both pass through it, and it follows the types of the
 * locals and of the operand stack through all of them, starting again from each stack map frame
 * of the original code (read with EXPAND_FRAMES). This way the frames the consumers save and visit
 * at their own labels are exact, and the maxs it writes cover the injected code.
 * <p>
 * Locals used by injected code are allocated above the original max locals: temporary variables
 * live only inside one injected sequence, fixed variables hold their value for the whole method,
 * so every later frame of the original code is padded to include them.
 * </p>
 */
@Inaccessible
public final class MethodInjector extends MethodVisitor implements Opcodes {

    /**
     * A saved state of the locals and the operand stack, in slots, as {@link FrameInfo} holds it.
     */
    public static final class Frame extends FrameInfo {
        Frame() {
            super(0, 0);
        }
    }

    /**
     * One exception table entry. Entries are held back until visitMaxs so they can be written in
     * the order the JVM should check them.
     */
    private static final class TryCatchBlock {
        final Label start;
        final Label end;
        final Label handler;
        final String type;

        TryCatchBlock(Label start, Label end, Label handler, String type) {
            this.start = start;
            this.end = end;
            this.handler = handler;
            this.type = type;
        }
    }

    private final ReentrantClassVisitor classVisitor;

    // the method being written
    private int maxStack;
    private int maxLocals;
    private boolean writeFrames;

    // tracked state
    private final FrameInfo frame = new FrameInfo(16, 16);
    private boolean framePending;
    private int trackedMaxStack;
    private int tempStack;
    private int nextVariable;
    /**
     * Slot-indexed types of the fixed variables. Null means the slot is not fixed; TOP means it is
     * fixed but not yet stored.
     */
    private Object[] fixedTypes = new Object[0];

    // the frame of saveFrame() / visitSavedFrame(Label)
    private Frame savedFrame;

    // labels visited since the last instruction, which may mark a NEW
    private final ArrayList<Label> currentLabels = new ArrayList<Label>();
    /**
     * Every label seen before a NEW maps to its class, so initialize() can resolve an
     * uninitialized value named by any of those labels.
     */
    private final IdentityHashMap<Label, String> newTypes = new IdentityHashMap<Label, String>();

    // handlers whose frame is computed here unless one is visited at their label
    private final IdentityHashMap<Label, String> handlerTypes = new IdentityHashMap<Label, String>();

    // exception table, written at visitMaxs: injected blocks first (innermost), then those of the
    // original code, then those given before visitCode (they cover the whole method)
    private boolean codeStarted;
    private final ArrayList<TryCatchBlock> injectedBlocks = new ArrayList<TryCatchBlock>();
    private final ArrayList<TryCatchBlock> blocks = new ArrayList<TryCatchBlock>();
    private final ArrayList<TryCatchBlock> methodBlocks = new ArrayList<TryCatchBlock>();

    MethodInjector(ReentrantClassVisitor classVisitor) {
        super(Opcodes.ASM9);
        this.classVisitor = classVisitor;
    }

    /**
     * Starts a method: following calls are written to the given method writer.
     */
    public void visitMethod(MethodVisitor methodWriter, int access, String name, String desc, int maxStack, int maxLocals) {
        this.mv = methodWriter;
        this.maxStack = maxStack;
        this.maxLocals = maxLocals;
        // Frames are written only for class files of version 50 or later; older class files get
        // none.
        this.writeFrames = classVisitor.getClassReader().getMajorVersion() >= Opcodes.V1_6;

        framePending = false;
        trackedMaxStack = 0;
        tempStack = 0;
        // Injected locals start above both the original max locals and the parameter slots. The
        // size counts a receiver slot, so "(IJ)V" gives 4 even for a static method.
        nextVariable = Math.max(maxLocals, Type.getArgumentsAndReturnSizes(desc) >> 2);
        fixedTypes = new Object[0];
        savedFrame = null;
        currentLabels.clear();
        newTypes.clear();
        handlerTypes.clear();
        codeStarted = false;
        injectedBlocks.clear();
        blocks.clear();
        methodBlocks.clear();

        // the implicit frame of the method entry
        frame.stackCount = 0;
        frame.localsCount = 0;
        // Two spare slots leave room for a long or double stored at the highest index.
        ensureLocals(nextVariable + 2);
        int local = 0;
        if ((access & ACC_STATIC) == 0) {
            // Only Object's constructor starts with an initialized this. Every other constructor
            // holds UNINITIALIZED_THIS until its super or this call.
            if ("<init>".equals(name) && !"java/lang/Object".equals(classVisitor.getClassName())) {
                frame.locals[local++] = UNINITIALIZED_THIS;
            } else {
                frame.locals[local++] = classVisitor.getClassName();
            }
            frame.localsCount = local;
        }
        // Parameters follow the receiver slot, or start at slot 0 in a static method.
        frame.storeDescriptor(local, desc, 0);
    }

    /**
     * Called by ReentrantMethodVisitor before each original instruction. The types are followed
     * through the instructions themselves, so nothing is kept of where they stand.
     */
    public void nextInstruction(int methodIndex, int offset, int length) {
    }

    ReentrantClassVisitor getClassVisitor() {
        return classVisitor;
    }

    public void visitClassEnd() {
        this.mv = null;
        savedFrame = null;
        currentLabels.clear();
        newTypes.clear();
        handlerTypes.clear();
    }

    public MethodVisitor getMethodWriter() {
        return mv;
    }

    /**
     * @return the max stack of the method as read from the class file, without injected code
     */
    public int getMaxStack() {
        return maxStack;
    }

    /**
     * @return the max locals of the method as read from the class file, without injected code
     */
    public int getMaxLocals() {
        return maxLocals;
    }

    /**
     * Reserves operand stack room for injected code; the largest reservation of the method is
     * added to its max stack.
     */
    public void allocTempStack(int size) {
        // Requests are not summed. The largest one is added once to the max stack in visitMaxs.
        if (size > tempStack) {
            tempStack = size;
        }
    }

    /**
     * Allocates local variables for one injected sequence.
     *
     * @return the index of the first one
     */
    public int allocTempVariables(int count) {
        int first = nextVariable;
        // Slots are never released within a method. Each call takes indexes above all earlier ones
        // until visitMethod resets nextVariable.
        nextVariable += count;
        ensureLocals(nextVariable + 2);
        return first;
    }

    /**
     * Allocates local variables that keep their value for the whole method; every later frame of
     * the original code includes them.
     *
     * @return the index of the first one
     */
    public int allocFixedVariables(int count) {
        int first = allocTempVariables(count);
        // fixedTypes grows to cover every slot allocated so far. Temporaries in it stay null and
        // are never padded.
        if (fixedTypes.length < nextVariable) {
            Object[] types = new Object[nextVariable];
            System.arraycopy(fixedTypes, 0, types, 0, fixedTypes.length);
            fixedTypes = types;
        }
        for (int i = first; i < nextVariable; i++) {
            // TOP until the first store, which replaces it with the stored type in store().
            fixedTypes[i] = TOP;
        }
        return first;
    }

    public void injectVarInsn(int opcode, int var) {
        visitVarInsn(opcode, var);
    }

    /**
     * Adds an exception handler around injected code. The handler is checked before those of the
     * original code, and its frame is given by the caller with {@link #visitSavedFrame}.
     */
    public void injectTryCatchBlock(Label start, Label end, Label handler, String type) {
        // These entries are written before all original blocks, so the JVM checks them first.
        injectedBlocks.add(new TryCatchBlock(start, end, handler, type));
    }

    /**
     * Saves the current frame for the next {@link #visitSavedFrame(Label)}.
     */
    public void saveFrame() {
        // Only one saved frame is kept. Saving again before visitSavedFrame(Label) replaces it.
        savedFrame = saveFrame(null);
    }

    /**
     * Saves the current frame into the given one, or into a new one if null.
     */
    public Frame saveFrame(Frame target) {
        return (Frame) frame.copyTo(target != null ? target : new Frame());
    }

    /**
     * Places the label and the frame saved by {@link #saveFrame()} at it.
     */
    public void visitSavedFrame(Label label) {
        if (savedFrame == null) {
            throw RecompilerError.invalidState("no saved frame");
        }
        visitSavedFrame(savedFrame, label);
    }

    /**
     * Places the label and the given frame at it; the code that follows starts from that frame.
     */
    public void visitSavedFrame(Frame saved, Label label) {
        visitLabel(label);
        // The saved frame replaces the tracked state, so code after the label starts from the
        // types at saveFrame() and not from what the preceding path left.
        setFrame(saved.locals, saved.localsCount, saved.stack, saved.stackCount);
        // flushFrame() writes it before the next instruction.
        framePending = true;
    }

    /**
     * Makes the stack of the given frame hold one value of the given type, as at the start of an
     * exception handler.
     */
    public void initializeStackMapStackWithType(Frame target, String internalName) {
        target.stackCount = 1;
        // A new one-element array replaces the stack, so the frame's earlier stack array is left
        // as it was.
        target.stack = new Object[] { internalName };
    }

    // ------------------------------------------------------------------------------------------
    // frames

    private void ensureStack(int size) {
        if (frame.stack.length < size) {
            // Growth at least doubles the array; only the used part is copied.
            Object[] stack = new Object[Math.max(size, frame.stack.length * 2)];
            System.arraycopy(frame.stack, 0, stack, 0, frame.stackCount);
            frame.stack = stack;
        }
    }

    private void ensureLocals(int size) {
        if (frame.locals.length < size) {
            Object[] locals = new Object[Math.max(size, frame.locals.length * 2)];
            System.arraycopy(frame.locals, 0, locals, 0, frame.localsCount);
            frame.locals = locals;
        }
    }

    private void setFrame(Object[] locals, int localsCount, Object[] stack, int stackCount) {
        // Local room reaches at least nextVariable, so later padding and injected stores fit.
        ensureLocals(Math.max(localsCount, nextVariable) + 2);
        ensureStack(stackCount + 4);
        System.arraycopy(locals, 0, frame.locals, 0, localsCount);
        frame.localsCount = localsCount;
        System.arraycopy(stack, 0, frame.stack, 0, stackCount);
        frame.stackCount = stackCount;
    }

    /**
     * Adds the fixed variables to the current frame, which comes from the original code.
     */
    private void padFixedVariables() {
        if (fixedTypes.length == 0) {
            return;
        }
        // 'this' stays uninitialized in the copies only while the frame says so
        boolean thisUninitialized = false;
        for (int i = 0; i < frame.localsCount; i++) {
            if (frame.locals[i] == UNINITIALIZED_THIS) {
                thisUninitialized = true;
            }
        }
        ensureLocals(fixedTypes.length + 2);
        for (int i = 0; i < fixedTypes.length; i++) {
            Object type = fixedTypes[i];
            if (type == null) {
                continue;
            }
            // A fixed variable copied while this was uninitialized becomes the class type once the
            // frame shows this as initialized.
            if (type == UNINITIALIZED_THIS && !thisUninitialized) {
                type = classVisitor.getClassName();
            }
            // Gaps below a fixed variable become TOP, so the frame has no null slot before it.
            fillLocalsTo(i);
            frame.locals[i] = type;
            if (i >= frame.localsCount) {
                frame.localsCount = i + 1;
            }
        }
    }

    private void fillLocalsTo(int index) {
        for (int i = frame.localsCount; i < index; i++) {
            frame.locals[i] = TOP;
        }
    }

    private void flushFrame() {
        // Labels are cleared at every instruction, so currentLabels holds only the labels directly
        // in front of the next instruction.
        currentLabels.clear();
        if (!framePending) {
            return;
        }
        framePending = false;
        // With no frames to write, or no writer, the pending frame is dropped while tracking goes
        // on.
        if (!writeFrames || mv == null) {
            return;
        }
        Object[] locals = toFrameTypes(frame.locals, frame.localsCount, true);
        Object[] stack = toFrameTypes(frame.stack, frame.stackCount, false);
        // Always F_NEW, matching the expanded frames read from the original code.
        mv.visitFrame(F_NEW, locals.length, locals, stack.length, stack);
    }

    /**
     * Converts slots to the frame types of ASM, where a long or double is a single element.
     */
    private static Object[] toFrameTypes(Object[] slots, int count, boolean trim) {
        ArrayList<Object> types = new ArrayList<Object>(count);
        for (int i = 0; i < count; i++) {
            Object type = slots[i];
            if (type == null) {
                type = TOP;
            }
            types.add(type);
            // ASM gives a long or double a single element, so the TOP slot after it is skipped.
            if (type == LONG || type == DOUBLE) {
                i++;
            }
        }
        if (trim) {
            // Trailing TOP locals are left out. Stack entries are always kept.
            while (!types.isEmpty() && types.get(types.size() - 1) == TOP) {
                types.remove(types.size() - 1);
            }
        }
        return types.toArray();
    }

    /**
     * The frame at an exception handler that no frame is given for: the fixed variables, which
     * hold the same value everywhere in the method, and the exception.
     */
    private void setHandlerFrame(String type) {
        // Locals are reduced to the fixed variables, which hold the same types everywhere in the
        // method. Any other local is unknown at a handler with no frame.
        frame.localsCount = 0;
        frame.stackCount = 0;
        padFixedVariables();
        ensureStack(4);
        // A null type marks a handler for any exception, which is typed as Throwable.
        frame.stack[0] = type != null ? type : "java/lang/Throwable";
        frame.stackCount = 1;
        framePending = true;
    }

    // ------------------------------------------------------------------------------------------
    // tracking

    private void push(Object type) {
        // Two spare slots, since a long or double takes two.
        ensureStack(frame.stackCount + 2);
        frame.push(type);
        if (frame.stackCount > trackedMaxStack) {
            trackedMaxStack = frame.stackCount;
        }
    }

    private Object pop(int size) {
        if (size > frame.stackCount) {
            // unknown state (dead code of an old class file)
            frame.stackCount = 0;
            return TOP;
        }
        return frame.pop(size);
    }

    private Object popValue() {
        Object type = pop(1);
        if (type == TOP && frame.stackCount > 0) {
            Object first = frame.stack[frame.stackCount - 1];
            if (first == LONG || first == DOUBLE) {
                type = pop(1);
            }
        }
        return type;
    }

    private void pushDescriptor(String desc) {
        ensureStack(frame.stackCount + 2);
        frame.pushDescriptor(desc, 0);
        if (frame.stackCount > trackedMaxStack) {
            trackedMaxStack = frame.stackCount;
        }
    }

    private Object load(int var) {
        if (var < frame.localsCount && frame.locals[var] != null) {
            return frame.locals[var];
        }
        return TOP;
    }

    private void store(int var, Object type) {
        ensureLocals(var + 3);
        fillLocalsTo(var);
        // overwriting either half of a long or double leaves its other half unusable
        if (var > 0 && var - 1 < frame.localsCount) {
            Object previous = frame.locals[var - 1];
            if (previous == LONG || previous == DOUBLE) {
                frame.locals[var - 1] = TOP;
            }
        }
        int size = frame.store(var, type);
        // A store into a fixed variable changes the type it carries into later frames. A long or
        // double also marks its second slot as TOP.
        if (var < fixedTypes.length && fixedTypes[var] != null) {
            fixedTypes[var] = type;
            if (size == 2 && var + 1 < fixedTypes.length) {
                fixedTypes[var + 1] = TOP;
            }
        }
    }

    /**
     * Replaces an uninitialized type with the initialized one after its constructor call.
     */
    private void initialize(Object uninitialized) {
        String type;
        // UNINITIALIZED_THIS becomes the current class and a label is resolved through newTypes.
        // An unknown label leaves every slot as it is.
        if (uninitialized == UNINITIALIZED_THIS) {
            type = classVisitor.getClassName();
        } else if (uninitialized instanceof FrameInfo.NewLabel) {
            type = ((FrameInfo.NewLabel) uninitialized).type;
        } else if (uninitialized instanceof Label) {
            type = newTypes.get(uninitialized);
            if (type == null) {
                return;
            }
        } else {
            return;
        }
        // Every copy is replaced, including duplicates on the stack and in fixed variables,
        // because all of them stand for the same object.
        for (int i = 0; i < frame.localsCount; i++) {
            if (frame.locals[i] == uninitialized) frame.locals[i] = type;
        }
        for (int i = 0; i < frame.stackCount; i++) {
            if (frame.stack[i] == uninitialized) frame.stack[i] = type;
        }
        for (int i = 0; i < fixedTypes.length; i++) {
            if (fixedTypes[i] == uninitialized) fixedTypes[i] = type;
        }
    }

    /**
     * Element type of an array type: "[Ljava/lang/String;" gives "java/lang/String" and "[[I"
     * gives "[I". A NULL array stays NULL; anything else is taken as Object.
     */
    private static Object elementType(Object arrayType) {
        if (arrayType instanceof String) {
            String type = (String) arrayType;
            if (type.startsWith("[")) {
                String element = type.substring(1);
                if (element.startsWith("L")) {
                    return element.substring(1, element.length() - 1);
                }
                return element;
            }
        }
        if (arrayType == NULL) {
            return NULL;
        }
        return "java/lang/Object";
    }

    private void unreachable() {
        // the next instruction is reached only by a jump, and its frame is visited before it
        frame.stackCount = 0;
    }

    // ------------------------------------------------------------------------------------------
    // visitor

    @Override
    public void visitCode() {
        codeStarted = true;
        super.visitCode();
    }

    @Override
    public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
        // frames come from the original code, expanded; they set the state again
        if (type == F_NEW) {
            // Only F_NEW is handled, because the original code is read with EXPAND_FRAMES. The
            // frame replaces all tracked state.
            frame.localsCount = 0;
            frame.stackCount = 0;
            // Leaves room for every local taking two slots, plus the injected variables.
            ensureLocals(numLocal * 2 + nextVariable + 2);
            ensureStack(numStack * 2 + 4);
            for (int i = 0; i < numLocal; i++) {
                frame.store(frame.localsCount, local[i]);
            }
            for (int i = 0; i < numStack; i++) {
                frame.push(stack[i]);
            }
            // Fixed variables are added to every original frame, so their values stay declared
            // across it.
            padFixedVariables();
            framePending = true;
        }
    }

    @Override
    public void visitInsn(int opcode) {
        // Any pending frame is written before the instruction it describes.
        flushFrame();
        super.visitInsn(opcode);
        switch (opcode) {
            case NOP:
                break;
            case ACONST_NULL:
                push(NULL);
                break;
            case ICONST_M1: case ICONST_0: case ICONST_1: case ICONST_2: case ICONST_3: case ICONST_4: case ICONST_5:
                push(INTEGER);
                break;
            case LCONST_0: case LCONST_1:
                push(LONG);
                break;
            case FCONST_0: case FCONST_1: case FCONST_2:
                push(FLOAT);
                break;
            case DCONST_0: case DCONST_1:
                push(DOUBLE);
                break;
            case IALOAD: case BALOAD: case CALOAD: case SALOAD:
                pop(2);
                push(INTEGER);
                break;
            case LALOAD:
                pop(2);
                push(LONG);
                break;
            case FALOAD:
                pop(2);
                push(FLOAT);
                break;
            case DALOAD:
                pop(2);
                push(DOUBLE);
                break;
            case AALOAD: {
                pop(1);
                Object array = pop(1);
                push(elementType(array));
                break;
            }
            case IASTORE: case BASTORE: case CASTORE: case SASTORE: case FASTORE: case AASTORE:
                pop(3);
                break;
            case LASTORE: case DASTORE:
                pop(4);
                break;
            case POP:
                pop(1);
                break;
            case POP2:
                pop(2);
                break;
            case DUP: {
                Object v1 = pop(1);
                push1(v1);
                push1(v1);
                break;
            }
            case DUP_X1: {
                Object v1 = pop(1);
                Object v2 = pop(1);
                push1(v1);
                push1(v2);
                push1(v1);
                break;
            }
            case DUP_X2: {
                Object v1 = pop(1);
                Object v2 = pop(1);
                Object v3 = pop(1);
                push1(v1);
                push1(v3);
                push1(v2);
                push1(v1);
                break;
            }
            case DUP2: {
                // Slots are copied as they are, so DUP2 of a long keeps its LONG and TOP halves in
                // order.
                Object v1 = pop(1);
                Object v2 = pop(1);
                push1(v2);
                push1(v1);
                push1(v2);
                push1(v1);
                break;
            }
            case DUP2_X1: {
                Object v1 = pop(1);
                Object v2 = pop(1);
                Object v3 = pop(1);
                push1(v2);
                push1(v1);
                push1(v3);
                push1(v2);
                push1(v1);
                break;
            }
            case DUP2_X2: {
                Object v1 = pop(1);
                Object v2 = pop(1);
                Object v3 = pop(1);
                Object v4 = pop(1);
                push1(v2);
                push1(v1);
                push1(v4);
                push1(v3);
                push1(v2);
                push1(v1);
                break;
            }
            case SWAP: {
                Object v1 = pop(1);
                Object v2 = pop(1);
                push1(v1);
                push1(v2);
                break;
            }
            case IADD: case ISUB: case IMUL: case IDIV: case IREM: case ISHL: case ISHR: case IUSHR:
            case IAND: case IOR: case IXOR:
                pop(2);
                push(INTEGER);
                break;
            case LADD: case LSUB: case LMUL: case LDIV: case LREM: case LAND: case LOR: case LXOR:
                pop(4);
                push(LONG);
                break;
            case LSHL: case LSHR: case LUSHR:
                pop(3);
                push(LONG);
                break;
            case FADD: case FSUB: case FMUL: case FDIV: case FREM:
                pop(2);
                push(FLOAT);
                break;
            case DADD: case DSUB: case DMUL: case DDIV: case DREM:
                pop(4);
                push(DOUBLE);
                break;
            case INEG: case I2B: case I2C: case I2S:
                pop(1);
                push(INTEGER);
                break;
            case LNEG:
                pop(2);
                push(LONG);
                break;
            case FNEG:
                pop(1);
                push(FLOAT);
                break;
            case DNEG:
                pop(2);
                push(DOUBLE);
                break;
            case I2L: case F2L:
                pop(1);
                push(LONG);
                break;
            case I2F:
                pop(1);
                push(FLOAT);
                break;
            case I2D: case F2D:
                pop(1);
                push(DOUBLE);
                break;
            case L2I: case D2I:
                pop(2);
                push(INTEGER);
                break;
            case L2F: case D2F:
                pop(2);
                push(FLOAT);
                break;
            case L2D:
                pop(2);
                push(DOUBLE);
                break;
            case D2L:
                pop(2);
                push(LONG);
                break;
            case F2I:
                pop(1);
                push(INTEGER);
                break;
            case LCMP: case DCMPL: case DCMPG:
                pop(4);
                push(INTEGER);
                break;
            case FCMPL: case FCMPG:
                pop(2);
                push(INTEGER);
                break;
            case IRETURN: case LRETURN: case FRETURN: case DRETURN: case ARETURN: case RETURN: case ATHROW:
                // After a return or throw the stack is unknown until the next frame.
                unreachable();
                break;
            case ARRAYLENGTH:
                pop(1);
                push(INTEGER);
                break;
            case MONITORENTER: case MONITOREXIT:
                pop(1);
                break;
            default:
                break;
        }
    }

    /**
     * Pushes one slot as it is (the second half of a long or double is TOP).
     */
    private void push1(Object slot) {
        ensureStack(frame.stackCount + 2);
        frame.stack[frame.stackCount++] = slot;
        if (frame.stackCount > trackedMaxStack) {
            trackedMaxStack = frame.stackCount;
        }
    }

    @Override
    public void visitIntInsn(int opcode, int operand) {
        flushFrame();
        super.visitIntInsn(opcode, operand);
        switch (opcode) {
            case BIPUSH: case SIPUSH:
                push(INTEGER);
                break;
            case NEWARRAY:
                pop(1);
                // An out-of-range or unknown operand pushes Object, so tracking goes on.
                push(operand >= 0 && operand < FrameInfo.NEWARRAY_TYPES.length && FrameInfo.NEWARRAY_TYPES[operand] != null
                        ? FrameInfo.NEWARRAY_TYPES[operand] : "java/lang/Object");
                break;
            default:
                break;
        }
    }

    @Override
    public void visitVarInsn(int opcode, int var) {
        flushFrame();
        super.visitVarInsn(opcode, var);
        switch (opcode) {
            case ILOAD:
                push(INTEGER);
                break;
            case LLOAD:
                push(LONG);
                break;
            case FLOAD:
                push(FLOAT);
                break;
            case DLOAD:
                push(DOUBLE);
                break;
            case ALOAD:
                // Takes the tracked type of the local, or TOP if none is known.
                push(load(var));
                break;
            case ISTORE:
                pop(1);
                store(var, INTEGER);
                break;
            case LSTORE:
                pop(2);
                store(var, LONG);
                break;
            case FSTORE:
                pop(1);
                store(var, FLOAT);
                break;
            case DSTORE:
                pop(2);
                store(var, DOUBLE);
                break;
            case ASTORE:
                // Keeps whatever reference type was popped, uninitialized ones included.
                store(var, pop(1));
                break;
            case RET:
                unreachable();
                break;
            default:
                break;
        }
    }

    @Override
    public void visitTypeInsn(int opcode, String type) {
        Label newLabel = null;
        if (opcode == NEW) {
            // the frames name an uninitialized object by the label of its NEW instruction
            if (currentLabels.isEmpty()) {
                // A NEW with no label in front gets a fresh NewLabel, which also carries the class
                // for initialize().
                newLabel = new FrameInfo.NewLabel(type);
                visitLabel(newLabel);
            } else {
                // The last label before NEW names the uninitialized value. All of them are mapped,
                // so a frame that uses an earlier one also resolves.
                newLabel = currentLabels.get(currentLabels.size() - 1);
            }
            for (Label label : currentLabels) {
                newTypes.put(label, type);
            }
        }
        // Labels are collected before flushFrame() clears them.
        flushFrame();
        super.visitTypeInsn(opcode, type);
        switch (opcode) {
            case NEW:
                push(newLabel);
                break;
            case ANEWARRAY:
                pop(1);
                // "java/lang/String" becomes "[Ljava/lang/String;" and "[I" becomes "[[I".
                push(type.startsWith("[") ? "[" + type : "[L" + type + ";");
                break;
            case CHECKCAST:
                pop(1);
                push(type);
                break;
            case INSTANCEOF:
                pop(1);
                push(INTEGER);
                break;
            default:
                break;
        }
    }

    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        flushFrame();
        super.visitFieldInsn(opcode, owner, name, desc);
        // Slots a PUT pops: two for a long or double, one otherwise, and one more for the object
        // of PUTFIELD.
        int size = Type.getType(desc).getSize();
        switch (opcode) {
            case GETSTATIC:
                pushDescriptor(desc);
                break;
            case PUTSTATIC:
                pop(size);
                break;
            case GETFIELD:
                pop(1);
                pushDescriptor(desc);
                break;
            case PUTFIELD:
                pop(size + 1);
                break;
            default:
                break;
        }
    }

    @Override
    @Deprecated
    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
        // The interface flag is inferred from the opcode for callers of the older form.
        visitMethodInsn(opcode, owner, name, desc, opcode == INVOKEINTERFACE);
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        flushFrame();
        if (mv != null) {
            mv.visitMethodInsn(opcode, owner, name, desc, itf);
        }
        // ASM counts a receiver slot in this size. "(IJ)V" gives 4, so 3 argument slots are popped
        // and the receiver is popped separately.
        pop((Type.getArgumentsAndReturnSizes(desc) >> 2) - 1);
        if (opcode != INVOKESTATIC) {
            Object receiver = pop(1);
            // After a constructor call, every copy of the uninitialized receiver becomes
            // initialized.
            if (opcode == INVOKESPECIAL && "<init>".equals(name)) {
                initialize(receiver);
            }
        }
        pushDescriptor(desc.substring(desc.indexOf(')') + 1));
    }

    @Override
    public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
        flushFrame();
        super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
        // invokedynamic has no receiver, so only the argument slots are popped.
        pop((Type.getArgumentsAndReturnSizes(desc) >> 2) - 1);
        pushDescriptor(desc.substring(desc.indexOf(')') + 1));
    }

    @Override
    public void visitJumpInsn(int opcode, Label label) {
        flushFrame();
        super.visitJumpInsn(opcode, label);
        switch (opcode) {
            case IFEQ: case IFNE: case IFLT: case IFGE: case IFGT: case IFLE: case IFNULL: case IFNONNULL:
                pop(1);
                break;
            case IF_ICMPEQ: case IF_ICMPNE: case IF_ICMPLT: case IF_ICMPGE: case IF_ICMPGT: case IF_ICMPLE:
            case IF_ACMPEQ: case IF_ACMPNE:
                pop(2);
                break;
            case GOTO:
                // GOTO has no fall-through, so the next instruction is reached only through a
                // frame.
                unreachable();
                break;
            default:
                break;
        }
    }

    @Override
    public void visitLabel(Label label) {
        super.visitLabel(label);
        currentLabels.add(label);
        // A label that starts a handler gets a computed frame. A frame visited right after the
        // label replaces it.
        String handlerType = handlerTypes.get(label);
        if (handlerType != null) {
            // replaced by the frame visited at the label, if any
            setHandlerFrame(handlerType.length() == 0 ? null : handlerType);
        }
    }

    @Override
    public void visitLdcInsn(Object value) {
        flushFrame();
        super.visitLdcInsn(value);
        if (value instanceof ConstantDynamic) {
            pushDescriptor(((ConstantDynamic) value).getDescriptor());
        } else {
            ensureStack(frame.stackCount + 2);
            frame.pushConstant(value);
            if (frame.stackCount > trackedMaxStack) {
                trackedMaxStack = frame.stackCount;
            }
        }
    }

    @Override
    public void visitIincInsn(int var, int increment) {
        flushFrame();
        super.visitIincInsn(var, increment);
    }

    @Override
    public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
        flushFrame();
        super.visitTableSwitchInsn(min, max, dflt, labels);
        // A switch pops its key and has no fall-through.
        pop(1);
        unreachable();
    }

    @Override
    public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
        flushFrame();
        super.visitLookupSwitchInsn(dflt, keys, labels);
        pop(1);
        unreachable();
    }

    @Override
    public void visitMultiANewArrayInsn(String desc, int dims) {
        flushFrame();
        super.visitMultiANewArrayInsn(desc, dims);
        // Each dimension pops one int count, and the result type is the array descriptor itself.
        pop(dims);
        push(desc);
    }

    @Override
    public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
        TryCatchBlock block = new TryCatchBlock(start, end, handler, type);
        // Blocks given before visitCode cover the whole method and are written last, after the
        // original blocks.
        if (codeStarted) {
            blocks.add(block);
        } else {
            methodBlocks.add(block);
        }
        // The first block registered for a handler decides its type. "" stands for a catch-all,
        // because a null value would read the same as no entry.
        if (!handlerTypes.containsKey(handler)) {
            handlerTypes.put(handler, type != null ? type : "");
        }
    }

    private void writeTryCatchBlocks() {
        if (mv != null) {
            // Order is injected, then original, then method-wide, because the JVM takes the first
            // matching entry.
            for (TryCatchBlock block : injectedBlocks) {
                mv.visitTryCatchBlock(block.start, block.end, block.handler, block.type);
            }
            for (TryCatchBlock block : blocks) {
                mv.visitTryCatchBlock(block.start, block.end, block.handler, block.type);
            }
            for (TryCatchBlock block : methodBlocks) {
                mv.visitTryCatchBlock(block.start, block.end, block.handler, block.type);
            }
        }
        injectedBlocks.clear();
        blocks.clear();
        methodBlocks.clear();
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // a frame with no instruction after it would be past the end of the code
        framePending = false;
        writeTryCatchBlocks();
        // Original max stack plus the largest reservation, or the tracked depth if higher: 3 plus
        // 2 gives 5 unless tracking saw more. Locals cover every allocated variable.
        super.visitMaxs(Math.max(maxStack + tempStack, trackedMaxStack),
                Math.max(maxLocals, nextVariable));
    }

    @Override
    public void visitEnd() {
        // The lists are cleared after each write, so this writes only blocks added after
        // visitMaxs, or all of them if visitMaxs never ran.
        writeTryCatchBlocks();
        super.visitEnd();
    }
}
