/*
 * Rebuilds one method of the original class file as an ASM tree, maps each byte offset of its code
 * to the tree instruction found there, and runs ASM's Analyzer with its own interpreter and frame
 * so that the slot types before each instruction can be looked up by offset. readMethod must run
 * first: it resets all state, and until it succeeds every query answers as for an offset the data
 * flow never reaches. TypeValue holds the set of descriptors a slot may carry, TypeInterpreter
 * derives the value each instruction produces, and InitializingFrame turns an uninitialized object
 * into its class after the constructor call. Only the method read last is kept.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ConstantDynamic;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.Interpreter;
import org.objectweb.asm.tree.analysis.Value;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Data flow of one method of the original class file: for each instruction, keyed by its offset in
 * the original code, the types of the locals and of the operand stack before it runs.
 * <p>
 * Where several reference types reach the same local or stack slot, no common type is given (the
 * class hierarchy is not loaded to compute one): the competing types are listed instead. Indexes
 * are slots: a long or double takes two, and its second slot, like an unusable or uninitialized
 * value, has the VOID type.
 * </p>
 */
@Inaccessible
public final class DataFlowTable implements Opcodes {

    /**
     * Given to a slot that only null reaches, and to values whose exact type is not worked out
     * here, such as AALOAD on an array of unknown type or an unrecognised LDC constant.
     */
    private static final Type OBJECT_TYPE = Type.getObjectType("java/lang/Object");
    /**
     * Shared empty result, returned whenever no reference types are known for a slot.
     */
    private static final Type[] NO_TYPES = new Type[0];

    private String methodName;
    private String methodDesc;

    /**
     * Tree nodes in order, labels included; frames runs parallel to it, with frames[i] holding the
     * state before nodes[i], or null where the Analyzer never reached that node.
     */
    private AbstractInsnNode[] instructions;
    private Frame<TypeValue>[] frames;
    // index of the instruction at each offset of the code, -1 elsewhere
    private int[] instructionAt;

    public DataFlowTable() {
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodDesc() {
        return methodDesc;
    }

    /**
     * Reads the current method of the given method visitor from the original class file and
     * computes its data flow.
     */
    @SuppressWarnings("unchecked")
    public void readMethod(ReentrantMethodVisitor method, MethodInjector injector, int access, final String name, final String desc) {
        // All state is reset first, so an empty or failed read leaves nothing of the previous
        // method: queries then see null frames or an empty offset map.
        this.methodName = name;
        this.methodDesc = desc;
        this.instructions = null;
        this.frames = null;
        this.instructionAt = new int[0];

        final ClassReaderVerifier classReader = method.getClassReader();
        final ClassFileInfo classFile = injector.getClassVisitor().getClassFileInfo();
        final int methodIndex = method.getCurrentMethod();
        try {
            // the method as a tree, read again from the original bytes
            final MethodNode[] node = new MethodNode[1];
            // Debug info and frames are skipped, so no line number or frame nodes sit among the
            // instructions; the Analyzer computes the frames itself.
            new ClassReader(classFile.getBytes(), classFile.getStartIndex(), classFile.getLength()).accept(new ClassVisitor(ASM9) {
                @Override
                public MethodVisitor visitMethod(int acc, String n, String d, String signature, String[] exceptions) {
                    // Name and descriptor identify one method; the null check keeps only the first
                    // match.
                    if (node[0] == null && n.equals(name) && d.equals(desc)) {
                        node[0] = new MethodNode(ASM9, acc, n, d, signature, exceptions);
                        return node[0];
                    }
                    return null;
                }
            }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            // Abstract and native methods have no code, so their instruction list is empty and the
            // table stays empty.
            if (node[0] == null || node[0].instructions.size() == 0) {
                return;
            }

            // the tree holds one node per instruction of the code, in order
            final int codeStart = classReader.getInstructionIndex(methodIndex, 0);
            // In the Code attribute, the u4 code_length sits just before the code bytes, hence the
            // read 4 bytes before the start of the code.
            final int codeLength = classReader.readInt(codeStart - 4);
            final AbstractInsnNode[] nodes = node[0].instructions.toArray();
            // Indexed by byte offset; bytes inside an instruction's operands stay -1.
            final int[] at = new int[codeLength];
            Arrays.fill(at, -1);
            int offset = 0;
            for (int i = 0; i < nodes.length; i++) {
                // Labels carry a negative opcode and take no bytes in the code, so they get no
                // offset.
                if (nodes[i].getOpcode() < 0) {
                    continue;
                }
                // More real instructions than bytes means the tree and the code disagree; giving
                // up leaves no data rather than a wrong mapping.
                if (offset >= codeLength) {
                    return;
                }
                at[offset] = i;
                // The value verifyOpcode returns is used as the length of the instruction at that
                // offset: a 3-byte SIPUSH at 0 maps at[0], and the next instruction maps at[3].
                offset += classReader.verifyOpcode(methodIndex, offset);
            }
            // Instructions that do not end exactly at the code length would make the offsets
            // unreliable.
            if (offset != codeLength) {
                return;
            }

            final String owner = classReader.getClassName();
            // The constructor flag makes the interpreter give an uninitialized 'this' to local 0.
            final Analyzer<TypeValue> analyzer = new Analyzer<TypeValue>(new TypeInterpreter("<init>".equals(name), owner)) {
                @Override
                protected Frame<TypeValue> newFrame(int numLocals, int numStack) {
                    // Both newFrame overrides make every frame, including the copies the Analyzer
                    // makes, an InitializingFrame, so each constructor call is handled.
                    return new InitializingFrame(numLocals, numStack, owner);
                }

                @Override
                protected Frame<TypeValue> newFrame(Frame<? extends TypeValue> frame) {
                    InitializingFrame newFrame = new InitializingFrame(frame.getLocals(), frame.getMaxStackSize(), owner);
                    newFrame.init(frame);
                    return newFrame;
                }
            };
            // Fields are set only once analyze returns, so a thrown exception keeps the reset
            // state.
            this.frames = analyzer.analyze(owner, node[0]);
            this.instructions = nodes;
            this.instructionAt = at;
        } catch (AnalyzerException | RuntimeException e) {
            // failIfEnabled is handed the error; if it returns, the table stays empty for this
            // method.
            BuiltInSelfTest.RECOMPILER.failIfEnabled(e);
        }
    }

    private Frame<TypeValue> getFrame(int insn) {
        // insn is a byte offset into the original code, not an index into the tree.
        if (frames == null || insn < 0 || insn >= instructionAt.length) {
            return null;
        }
        int index = instructionAt[insn];
        // Mid-instruction offsets map to -1, and instructions the data flow never reaches have
        // null frames.
        return index < 0 ? null : frames[index];
    }

    /**
     * @return true if the data flow reaches the instruction at this offset
     */
    public boolean hasInstructionInfo(int insn) {
        return getFrame(insn) != null;
    }

    /**
     * @return the number of local slots in use before the instruction
     */
    public int getLocalsCount(int insn) {
        Frame<TypeValue> frame = getFrame(insn);
        if (frame == null) {
            return 0;
        }
        // The count ends just after the last usable local: locals [int, long, unusable, unusable]
        // give 1 + 2 = 3.
        int count = 0;
        for (int i = 0; i < frame.getLocals(); i++) {
            TypeValue value = frame.getLocal(i);
            if (value != null && value.isUsable()) {
                count = i + value.getSize();
            }
        }
        return count;
    }

    /**
     * @return the number of operand stack slots before the instruction
     */
    public int getStackCount(int insn) {
        Frame<TypeValue> frame = getFrame(insn);
        if (frame == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < frame.getStackSize(); i++) {
            // ASM's stack holds one value per entry, so sizes turn it into slots: [int, long]
            // gives 3.
            count += frame.getStack(i).getSize();
        }
        return count;
    }

    /**
     * @return the type of the local, VOID_TYPE if it is unusable (unset, second slot of a long or
     *         double, or uninitialized 'this'), or null if several reference types compete
     */
    public Type getCommonLocalsType(int insn, int local) {
        Frame<TypeValue> frame = getFrame(insn);
        // A local beyond the frame is reported like an unusable one.
        if (frame == null || local >= frame.getLocals()) {
            return Type.VOID_TYPE;
        }
        return commonType(frame.getLocal(local));
    }

    /**
     * @return the reference types that reach the local
     */
    public Type[] getCompetingLocalsTypes(int insn, int local) {
        Frame<TypeValue> frame = getFrame(insn);
        if (frame == null || local >= frame.getLocals()) {
            return NO_TYPES;
        }
        TypeValue value = frame.getLocal(local);
        // UNUSABLE and primitive values both give NO_TYPES through getReferenceTypes.
        return value == null ? NO_TYPES : value.getReferenceTypes();
    }

    /**
     * @param index a stack slot, 0 being the bottom of the stack
     * @return the type in the slot, VOID_TYPE for the second slot of a long or double or an
     *         uninitialized object, or null if it is not known
     */
    public Type getCommonStackType(int insn, int index) {
        Frame<TypeValue> frame = getFrame(insn);
        if (frame == null) {
            return null;
        }
        // Walks values while counting slots: for stack [int, long, String], slot 0 is int, 1 long,
        // 2 VOID, 3 String.
        int slot = 0;
        for (int i = 0; i < frame.getStackSize(); i++) {
            TypeValue value = frame.getStack(i);
            if (slot == index) {
                return commonType(value);
            }
            // The index falls on the second half of a long or double.
            if (value.getSize() == 2 && slot + 1 == index) {
                return Type.VOID_TYPE;
            }
            slot += value.getSize();
        }
        // An index at or above the top of the stack.
        return null;
    }

    private static Type commonType(TypeValue value) {
        if (value == null || !value.isUsable()) {
            return Type.VOID_TYPE;
        }
        // Null when several reference types compete, Object when only null reaches the slot.
        return value.getCommonType();
    }

    /**
     * @return the owner of the field or method the instruction at this offset uses, or null
     */
    public String readMemberClass(int insn) {
        AbstractInsnNode node = getInstruction(insn);
        if (node instanceof FieldInsnNode) {
            return ((FieldInsnNode) node).owner;
        }
        // INVOKEDYNAMIC is not a MethodInsnNode, so it gives null here.
        if (node instanceof MethodInsnNode) {
            return ((MethodInsnNode) node).owner;
        }
        return null;
    }

    /**
     * @return the descriptor of the field or method the instruction at this offset uses, or null
     */
    public String readMemberDescriptor(int insn) {
        AbstractInsnNode node = getInstruction(insn);
        if (node instanceof FieldInsnNode) {
            return ((FieldInsnNode) node).desc;
        }
        if (node instanceof MethodInsnNode) {
            return ((MethodInsnNode) node).desc;
        }
        return null;
    }

    private AbstractInsnNode getInstruction(int insn) {
        if (instructions == null || insn < 0 || insn >= instructionAt.length || instructionAt[insn] < 0) {
            return null;
        }
        return instructions[instructionAt[insn]];
    }

    // ------------------------------------------------------------------------------------------

    /**
     * The types that may be held by one slot. A reference value lists each reference type that
     * reaches it; null constants add none.
     */
    static final class TypeValue implements Value {
        /**
         * Null types: neither usable nor a reference; merging anything with it yields UNUSABLE
         * again.
         */
        static final TypeValue UNUSABLE = new TypeValue(null, 1, false, null);
        /**
         * Empty types: isReference is then true, so merging null with a reference adds nothing and
         * keeps that reference's type.
         */
        static final TypeValue NULL = new TypeValue(new String[0], 1, false, null);

        // descriptors, sorted
        private final String[] types;
        private final int size;
        /**
         * True for the result of NEW, and for 'this' in a constructor, until the matching <init>
         * call.
         */
        private final boolean uninitialized;
        // the NEW instruction of an uninitialized object, null for 'this'
        private final AbstractInsnNode newInsn;

        private TypeValue(String[] types, int size, boolean uninitialized, AbstractInsnNode newInsn) {
            this.types = types;
            this.size = size;
            this.uninitialized = uninitialized;
            this.newInsn = newInsn;
        }

        /**
         * VOID gives null, which stands for no value, as for the result of a void method.
         */
        static TypeValue of(Type type) {
            switch (type.getSort()) {
                case Type.VOID:
                    return null;
                case Type.LONG:
                case Type.DOUBLE:
                    // getSize must report 2 for long and double so the frame takes two slots for
                    // them.
                    return new TypeValue(new String[] { type.getDescriptor() }, 2, false, null);
                default:
                    return new TypeValue(new String[] { type.getDescriptor() }, 1, false, null);
            }
        }

        static TypeValue uninitialized(String internalName, AbstractInsnNode newInsn) {
            // Stored as a descriptor, like every other type of this class.
            return new TypeValue(new String[] { Type.getObjectType(internalName).getDescriptor() }, 1, true, newInsn);
        }

        TypeValue initialized() {
            // Keeps the descriptor but drops the NEW instruction, so it no longer equals other
            // uses of that site.
            return new TypeValue(types, 1, false, null);
        }

        @Override
        public int getSize() {
            return size;
        }

        boolean isUsable() {
            return types != null && !uninitialized;
        }

        boolean isUninitialized() {
            return uninitialized;
        }

        boolean isReference() {
            if (types == null) {
                return false;
            }
            for (String type : types) {
                // Descriptors of objects start with 'L' and of arrays with '['; an empty list
                // passes.
                if (type.charAt(0) != 'L' && type.charAt(0) != '[') {
                    return false;
                }
            }
            return true;
        }

        Type getCommonType() {
            if (types.length == 0) {
                // only null reaches this slot
                return OBJECT_TYPE;
            }
            if (types.length == 1) {
                return Type.getType(types[0]);
            }
            // Several competing types: no common one is computed.
            return null;
        }

        Type[] getReferenceTypes() {
            if (types == null || !isReference()) {
                return NO_TYPES;
            }
            Type[] result = new Type[types.length];
            for (int i = 0; i < types.length; i++) {
                result[i] = Type.getType(types[i]);
            }
            return result;
        }

        String getSingleType() {
            // Used by AALOAD to find the element type of an array that has exactly one known type.
            return types != null && types.length == 1 ? types[0] : null;
        }

        TypeValue merge(TypeValue other) {
            // Returning this on equality tells the Analyzer nothing changed; otherwise results
            // only widen (unions grow, UNUSABLE absorbs), so the iteration settles.
            if (this.equals(other)) {
                return this;
            }
            // E.g. two NEW sites of the same class differ in newInsn, so they are not equal and
            // merge to UNUSABLE.
            if (types == null || other.types == null || uninitialized || other.uninitialized) {
                return UNUSABLE;
            }
            boolean reference = isReference();
            if (reference != other.isReference()) {
                return UNUSABLE;
            }
            // A primitive value holds exactly one descriptor, so only types[0] is checked.
            if (!reference) {
                // int, short, char, byte and boolean are all int for the verifier
                if (isIntLike(types[0]) && isIntLike(other.types[0])) {
                    return of(Type.INT_TYPE);
                }
                return UNUSABLE;
            }
            // TreeSet keeps descriptors sorted, so the same set always gives equal arrays whatever
            // the merge order: {LA;} merged with {LB;} gives [LA;, LB;], and merging {LB;} again
            // returns it unchanged.
            TreeSet<String> union = new TreeSet<String>(Arrays.asList(types));
            union.addAll(Arrays.asList(other.types));
            return new TypeValue(union.toArray(new String[union.size()]), 1, false, null);
        }

        private static boolean isIntLike(String type) {
            switch (type.charAt(0)) {
                case 'I': case 'S': case 'C': case 'B': case 'Z':
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof TypeValue)) {
                return false;
            }
            TypeValue other = (TypeValue) o;
            // newInsn is compared by identity, keeping objects from different NEW instructions
            // apart.
            return size == other.size && uninitialized == other.uninitialized && newInsn == other.newInsn
                    && Arrays.equals(types, other.types);
        }

        @Override
        public int hashCode() {
            // newInsn is left out of the hash; equal values still hash alike.
            return Arrays.hashCode(types) * 31 + size + (uninitialized ? 7 : 0);
        }

        @Override
        public String toString() {
            // "." marks an unusable value.
            return (uninitialized ? "uninitialized " : "") + (types == null ? "." : Arrays.toString(types));
        }
    }

    /**
     * Replaces an uninitialized object by its initialized type after its constructor call.
     */
    static final class InitializingFrame extends Frame<TypeValue> {
        /**
         * Internal name of the class whose method is analyzed, the type 'this' gets once
         * initialized.
         */
        private final String owner;

        InitializingFrame(int numLocals, int numStack, String owner) {
            super(numLocals, numStack);
            this.owner = owner;
        }

        @Override
        public void execute(AbstractInsnNode insn, Interpreter<TypeValue> interpreter) throws AnalyzerException {
            TypeValue receiver = null;
            // The receiver is read before super.execute pops it; getStack counts values, not
            // slots, so a long argument is one entry: for (JI)V and stack [uA, uA, J, I], index 4
            // - 2 - 1 = 1.
            if (insn.getOpcode() == INVOKESPECIAL && "<init>".equals(((MethodInsnNode) insn).name)) {
                int arguments = Type.getArgumentTypes(((MethodInsnNode) insn).desc).length;
                receiver = getStack(getStackSize() - arguments - 1);
            }
            super.execute(insn, interpreter);
            // Only an uninitialized receiver needs replacing.
            if (receiver != null && receiver.isUninitialized()) {
                // A null newInsn is 'this', which becomes the owner class.
                TypeValue initialized = receiver.newInsn == null
                        ? TypeValue.of(Type.getObjectType(owner)) : receiver.initialized();
                // Each copy of the receiver, in locals and on the stack, is replaced; copies are
                // equal to it because copyOperation keeps the same instance.
                for (int i = 0; i < getLocals(); i++) {
                    if (receiver.equals(getLocal(i))) setLocal(i, initialized);
                }
                for (int i = 0; i < getStackSize(); i++) {
                    if (receiver.equals(getStack(i))) setStack(i, initialized);
                }
            }
        }
    }

    static final class TypeInterpreter extends Interpreter<TypeValue> {
        private final boolean constructor;
        private final String owner;

        /**
         * constructor is true when the analyzed method is <init>.
         */
        TypeInterpreter(boolean constructor, String owner) {
            super(ASM9);
            this.constructor = constructor;
            this.owner = owner;
        }

        @Override
        public TypeValue newValue(Type type) {
            if (type == null) {
                return TypeValue.UNUSABLE;
            }
            return TypeValue.of(type);
        }

        @Override
        public TypeValue newParameterValue(boolean isInstanceMethod, int local, Type type) {
            // In a constructor of any class but Object, local 0 starts as an uninitialized 'this'.
            if (isInstanceMethod && local == 0 && constructor && !"java/lang/Object".equals(owner)) {
                return TypeValue.uninitialized(owner, null);
            }
            return newValue(type);
        }

        @Override
        public TypeValue newOperation(AbstractInsnNode insn) {
            switch (insn.getOpcode()) {
                case ACONST_NULL:
                    return TypeValue.NULL;
                case ICONST_M1: case ICONST_0: case ICONST_1: case ICONST_2: case ICONST_3: case ICONST_4: case ICONST_5:
                case BIPUSH: case SIPUSH:
                    return TypeValue.of(Type.INT_TYPE);
                case LCONST_0: case LCONST_1:
                    return TypeValue.of(Type.LONG_TYPE);
                case FCONST_0: case FCONST_1: case FCONST_2:
                    return TypeValue.of(Type.FLOAT_TYPE);
                case DCONST_0: case DCONST_1:
                    return TypeValue.of(Type.DOUBLE_TYPE);
                case LDC:
                    return constantValue(((LdcInsnNode) insn).cst);
                case GETSTATIC:
                    return TypeValue.of(Type.getType(((FieldInsnNode) insn).desc));
                case NEW:
                    // The operand of NEW is an internal name, turned into a descriptor by
                    // uninitialized.
                    return TypeValue.uninitialized(((TypeInsnNode) insn).desc, insn);
                default:
                    // JSR: a return address
                    return TypeValue.UNUSABLE;
            }
        }

        private static TypeValue constantValue(Object cst) {
            if (cst instanceof Integer) return TypeValue.of(Type.INT_TYPE);
            if (cst instanceof Float) return TypeValue.of(Type.FLOAT_TYPE);
            if (cst instanceof Long) return TypeValue.of(Type.LONG_TYPE);
            if (cst instanceof Double) return TypeValue.of(Type.DOUBLE_TYPE);
            if (cst instanceof String) return TypeValue.of(Type.getObjectType("java/lang/String"));
            if (cst instanceof Handle) return TypeValue.of(Type.getObjectType("java/lang/invoke/MethodHandle"));
            if (cst instanceof ConstantDynamic) return TypeValue.of(Type.getType(((ConstantDynamic) cst).getDescriptor()));
            // A Type constant of METHOD sort loads a method type; any other sort loads a class.
            if (cst instanceof Type) {
                return TypeValue.of(Type.getObjectType(((Type) cst).getSort() == Type.METHOD
                        ? "java/lang/invoke/MethodType" : "java/lang/Class"));
            }
            return TypeValue.of(OBJECT_TYPE);
        }

        @Override
        public TypeValue copyOperation(AbstractInsnNode insn, TypeValue value) {
            // The same instance is returned so that InitializingFrame can find every copy of an
            // uninitialized object.
            return value;
        }

        @Override
        public TypeValue unaryOperation(AbstractInsnNode insn, TypeValue value) {
            switch (insn.getOpcode()) {
                // IINC is given the value of its local and leaves an int in it; INSTANCEOF pushes
                // an int.
                case INEG: case IINC: case L2I: case F2I: case D2I: case I2B: case I2C: case I2S:
                case ARRAYLENGTH: case INSTANCEOF:
                    return TypeValue.of(Type.INT_TYPE);
                case FNEG: case I2F: case L2F: case D2F:
                    return TypeValue.of(Type.FLOAT_TYPE);
                case LNEG: case I2L: case F2L: case D2L:
                    return TypeValue.of(Type.LONG_TYPE);
                case DNEG: case I2D: case L2D: case F2D:
                    return TypeValue.of(Type.DOUBLE_TYPE);
                case GETFIELD:
                    return TypeValue.of(Type.getType(((FieldInsnNode) insn).desc));
                case NEWARRAY:
                    // NEWARRAY_TYPES maps the NEWARRAY operand to the descriptor of the array
                    // created.
                    return TypeValue.of(Type.getType(FrameInfo.NEWARRAY_TYPES[((IntInsnNode) insn).operand]));
                case ANEWARRAY: {
                    String type = ((TypeInsnNode) insn).desc;
                    // "java/lang/String" gives "[Ljava/lang/String;", and an array name such as
                    // "[I" gives "[[I".
                    return TypeValue.of(Type.getType("[" + Type.getObjectType(type).getDescriptor()));
                }
                case CHECKCAST:
                    return TypeValue.of(Type.getObjectType(((TypeInsnNode) insn).desc));
                default:
                    // The remaining unary instructions, such as IFEQ, PUTSTATIC, ATHROW or the
                    // returns, push no value.
                    return null;
            }
        }

        @Override
        public TypeValue binaryOperation(AbstractInsnNode insn, TypeValue value1, TypeValue value2) {
            switch (insn.getOpcode()) {
                case IALOAD: case BALOAD: case CALOAD: case SALOAD:
                case IADD: case ISUB: case IMUL: case IDIV: case IREM: case ISHL: case ISHR: case IUSHR:
                case IAND: case IOR: case IXOR:
                case LCMP: case FCMPL: case FCMPG: case DCMPL: case DCMPG:
                    return TypeValue.of(Type.INT_TYPE);
                case FALOAD: case FADD: case FSUB: case FMUL: case FDIV: case FREM:
                    return TypeValue.of(Type.FLOAT_TYPE);
                case LALOAD: case LADD: case LSUB: case LMUL: case LDIV: case LREM:
                case LSHL: case LSHR: case LUSHR: case LAND: case LOR: case LXOR:
                    return TypeValue.of(Type.LONG_TYPE);
                case DALOAD: case DADD: case DSUB: case DMUL: case DDIV: case DREM:
                    return TypeValue.of(Type.DOUBLE_TYPE);
                case AALOAD: {
                    // value1 is the array; AALOAD on "[Ljava/lang/String;" gives
                    // "Ljava/lang/String;".
                    String array = value1.getSingleType();
                    if (array != null && array.startsWith("[")) {
                        return TypeValue.of(Type.getType(array.substring(1)));
                    }
                    return TypeValue.of(OBJECT_TYPE);
                }
                default:
                    // The remaining binary instructions, such as IF_ICMPEQ or PUTFIELD, push no
                    // value.
                    return null;
            }
        }

        @Override
        public TypeValue ternaryOperation(AbstractInsnNode insn, TypeValue value1, TypeValue value2, TypeValue value3) {
            // Only array stores reach here, and they push no value.
            return null;
        }

        @Override
        public TypeValue naryOperation(AbstractInsnNode insn, List<? extends TypeValue> values) {
            if (insn.getOpcode() == MULTIANEWARRAY) {
                // The descriptor of MULTIANEWARRAY is already that of the created array.
                return TypeValue.of(Type.getType(((MultiANewArrayInsnNode) insn).desc));
            }
            if (insn.getOpcode() == INVOKEDYNAMIC) {
                return TypeValue.of(Type.getReturnType(((InvokeDynamicInsnNode) insn).desc));
            }
            // Every INVOKE instruction: the result comes from the return type alone, and void
            // gives null.
            return TypeValue.of(Type.getReturnType(((MethodInsnNode) insn).desc));
        }

        @Override
        public void returnOperation(AbstractInsnNode insn, TypeValue value, TypeValue expected) {
        }

        @Override
        public TypeValue merge(TypeValue value1, TypeValue value2) {
            // Slot merging is left entirely to TypeValue.merge.
            return value1.merge(value2);
        }
    }
}
