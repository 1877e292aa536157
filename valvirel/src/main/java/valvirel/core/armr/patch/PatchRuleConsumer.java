/*
 * Rewrites the bytecode of methods that have patch rules, injecting calls into PatchTrampoline
 * that run compiled patch code at method entry and exit, at lines, at instruction indices, at
 * field accesses and calls, and on thrown errors. The class-level visitClass factory builds one
 * consumer per class with patches, consumeMethod selects the current member's patches, and the
 * consume callbacks fire as each instruction is visited. Each injection allocates a trampoline
 * frame object, moves operands and locals into it, runs the patch, may return early, copies values
 * back and pops the frame. Return-kind patches are queued until the next instruction, and the
 * error patch wraps the code in a Throwable handler closed at consumeMaxs.
 */
package valvirel.core.armr.patch;

import static org.objectweb.asm.Opcodes.*;

import renlera.api.core.ArmrRuleType;
import renlera.api.patch.ArmrPatchType;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.Type;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRules;
import valvirel.core.config.BuildInfo;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.NSLRSupport;
import valvirel.core.logging.CefSeverity;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.ClassReaderVerifier;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodInjector;
import valvirel.core.recompiler.RecompilerError;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.core.trampolines.PatchTrampoline;

@Inaccessible
final public class PatchRuleConsumer extends MethodConsumer {
  private static final LogCategory LOG_CATEGORY = LogCategory.ARMR;
  /**
   * Read once when the class is initialized, so a later change to the flag does not affect which
   * internal classes are patched.
   */
  private static final boolean APPLY_INTERNAL_PATCHES = Flag.getBoolean("oceanic.ApplyInternalPatches");

  /**
   * Tracks the single try/catch region an ERROR patch wraps around a method body: the labels mark
   * the protected range and the handler, and startFrame is the verifier frame captured where the
   * range begins, later reused for the handler and skip targets.
   */
  static final class PendingErrorPatch {
    final Label startTryBlock = new Label();
    final Label endTryBlock = new Label();
    final Label startCatchBlock = new Label();

    MethodInjector.Frame startFrame;

    /**
     * Records the frame once per region; a second call trips the recompiler self-test and then
     * overwrites it.
     */
    void saveStartFrame(MethodInjector.Frame frame) {
      if (startFrame != null) {
        BuiltInSelfTest.RECOMPILER.failIfEnabled("invalid state");
      }
      startFrame = frame;
    }
  }

  /**
   * A compiled CALLRETURN, READRETURN or WRITERETURN patch held until the next instruction
   * callback, with the descriptor of the field or method it matched so the type of the value left
   * on the stack can be recovered.
   */
  private static final class PendingReturnPatch {
    final Patch patch;
    final String descriptor;
    final CompileResult result;

    PendingReturnPatch(Patch patch, String descriptor, CompileResult result) {
      this.patch = patch;
      this.descriptor = descriptor;
      this.result = result;
    }
  }

  /**
   * Internal, slash-separated name of the trampoline, the form needed as owner of the emitted
   * INVOKESTATIC instructions.
   */
  private final static String trampolineClass = PatchTrampoline.class.getName().replace('.', '/');
  private static final Type OBJECT_TYPE = Type.getObjectType("java/lang/Object");
  private static final Type STRING_TYPE = Type.getObjectType("java/lang/String");

  private final ClassPatchAccessor classPatches;
  private final ClassLoaderReference classloader;
  /**
   * The class file bytes as read, passed to every Patch.compile call.
   */
  private final byte[] currentClassBytes;

  /**
   * Patches for the method being visited; null when the member has none, which makes
   * isInstructionPatchable false for all of its instructions.
   */
  private List<Patch> functionPatches;
  private boolean isCurrentMethodStatic;
  /**
   * Line number from the last consumeLineNumber, or -1 once the first following patchable
   * instruction has checked it against LINE patches.
   */
  private int lineNumber = -1;
  /**
   * Total slots of the frame currently allocated by injectFrameAlloc, or -1 when none is; negative
   * save and restore indices are resolved against it.
   */
  private int allocdSlots = -1;

  private ArrayList<PendingReturnPatch> pendingReturnPatches;
  private PendingErrorPatch pendingErrorPatch;

  private final PatchController patchController;
  private final ArmrLogger logger;
  /**
   * Replaced in the constructor by a PatchOccurrencesController when the class patches carry
   * occurrence data.
   */
  private OccurrenceCounter occurrencesCounter = NO_COUNTER;

  /**
   * Counts nothing and accepts every occurrence, so without occurrence data each matching site is
   * patched.
   */
  private static final OccurrenceCounter NO_COUNTER = new OccurrenceCounter() {
    @Override
    public void seenPatch(Patch patch) {
    }

    @Override
    public boolean matchesOccurrence(Patch patch) {
      return true;
    }
  };

  /**
   * Built only by visitClass(ReentrantClassVisitor). The same occurrences controller serves as
   * this consumer's counter and is also registered with the patch controller.
   */
  private PatchRuleConsumer(ReentrantClassVisitor classVisitor, ClassPatchAccessor classPatches, ArmrLogger logger) {
    super(classVisitor);

    this.logger = logger;
    this.classloader = getClassVisitor().getReentrantClass().getClassLoaderReference();
    this.currentClassBytes = ((ClassReaderVerifier) getClassReader()).b;
    this.classPatches = classPatches;
    patchController = new PatchController(logger);

    if (classPatches.hasOccurrences()) {
      PatchOccurrencesController occurrencesController = new PatchOccurrencesController(classPatches, logger);
      occurrencesCounter = occurrencesController;
      patchController.registerOccurrencesController(occurrencesController);
    }
  }

  /**
   * Quick test of whether a class has any patch rules; when no PATCH rule storage exists, nothing
   * is patched.
   */
  @Override
  public boolean visitClass(ClassFileInfo classInfo) {
    String className = classInfo.getName();

    // Classes under valvirel/ are patched only when oceanic.ApplyInternalPatches is set.
    if (className.startsWith("valvirel/") && !APPLY_INTERNAL_PATCHES) {
      return false;
    }

    PatchRuleStorage patchStorage = (PatchRuleStorage)ArmrRules.getRulesFor(ArmrRuleType.PATCH);
    return (patchStorage != null) && !patchStorage.getPatchesForClass(className).isEmpty();
  }

  /**
   * Creates a consumer for a class with patches, or returns null to leave the class untouched.
   * When the patches carry a checksum, the checksum controller narrows them using these class
   * bytes and logs the ones it does not link, and only the narrowed set reaches the consumer.
   */
  @Override
  public MethodConsumer visitClass(ReentrantClassVisitor classVisitor) {
    if (!visitClass(classVisitor.getClassFileInfo())) {
      return null;
    }

    PatchRuleStorage patchStorage = (PatchRuleStorage)ArmrRules.getRulesFor(ArmrRuleType.PATCH);
    ClassPatchAccessor classPatches;

    if ((patchStorage != null) && !(classPatches = patchStorage.getPatchesForClass(classVisitor.getClassName())).isEmpty()) {
      if (classPatches.hasChecksum()) {
        PatchChecksumController checksumController = new PatchChecksumController(classVisitor.getClassName(),
            ((ClassReaderVerifier) classVisitor.getClassReader()).b,
            classPatches,
            patchStorage.getLogger());
        classPatches = checksumController.getPatchesToApplyByChecksum();
        checksumController.logNonLinkedPatches();
      }
      return new PatchRuleConsumer(classVisitor, classPatches, patchStorage.getLogger());
    }

    return null;
  }

  /**
   * Selects the current member's patches and resets the per-method state: static flag, pending
   * line, queued return patches and error region. Returns false on every path. Abstract and native
   * methods have no code to rewrite, so every patch aimed at one is logged as a link failure.
   */
  @Override
  public boolean consumeMethod(int access, String methodName, String methodDesc, String signature, String[] exceptions) {
    super.consumeMethod(access, methodName, methodDesc, signature, exceptions);
    MemberInfo memberInfo = toMemberInfo(methodName, methodDesc);

    functionPatches = classPatches.getPatchesForMember(memberInfo);
    if (functionPatches == null) {
      return false;
    }
    else if (((access & ACC_ABSTRACT) != 0) || ((access & ACC_NATIVE) != 0)) {
      for (Patch patch : functionPatches) {
        logger.logRuleLinkFailure(patch.getArmrPatchRef(), "Cannot patch abstract or native method", CefSeverity.VERY_HIGH);
      }
      return false;
    }

    isCurrentMethodStatic = (access & ACC_STATIC) != 0;
    lineNumber = -1;
    pendingReturnPatches = null;
    pendingErrorPatch = null;

    return false;
  }

  //==============================================================================================
  // Code injection methods
  //==============================================================================================
  private void injectPatchInvoke(CompileResult patchResult) {
    // Expects the trampoline frame object on top of the stack. The patch key is pushed as a long,
    // run(frame, key) returns an object that takes the frame's place, and isReturned on that
    // object decides whether the method returns right here. Example: in a method returning int the
    // taken path emits returnInt and IRETURN; in a void method it emits RETURN only.
    getInjector().allocTempStack(4);
    getInjector().visitLdcInsn(new Long(patchResult.getPatchKey()));
    getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, "run", "(Ljava/lang/Object;J)Ljava/lang/Object;", false);

    // if we are in constructor before call to super then we cannot use isReturned
    int instruction = getCurrentInstruction();

    // Local 0 typed VOID means this is not yet initialized, so the run result simply stays on the
    // stack with no return check.
    if (methodName.equals("<init>") && getDataFlowTable().getCommonLocalsType(instruction, 0) == Type.VOID_TYPE) {
      return;
    }

    Label patchNotReturned = new Label();
    // The frame saved here, with only the run result on the stack, is the one re-emitted at
    // patchNotReturned, after isReturned and IFEQ have consumed the DUP'ed copy.
    getInjector().saveFrame();
    getInjector().visitInsn(DUP);
    getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, "isReturned", "(Ljava/lang/Object;)Z", false);
    getInjector().visitJumpInsn(IFEQ, patchNotReturned);

    // then (object is returned)
    Type type = Type.getReturnType(methodDesc);
    injectLoadReturnValue(type);
    getInjector().visitInsn(type.getOpcode(IRETURN));
    // end of if

    getInjector().visitSavedFrame(patchNotReturned);
  }

  /**
   * Emits the trampoline getter that turns the run result into a value of the method's return
   * type; VOID emits nothing, and any sort that is not a return type is rejected.
   */
  private void injectLoadReturnValue(Type type) {
    String returnMethodName;
    String descriptor;

    switch (type.getSort()) {
    case Type.VOID:
      returnMethodName = null;
      descriptor = null;
      break;
    case Type.BOOLEAN:
      returnMethodName = "returnBoolean";
      descriptor = "(Ljava/lang/Object;)Z";
      break;
    case Type.BYTE:
      returnMethodName = "returnByte";
      descriptor = "(Ljava/lang/Object;)B";
      break;
    case Type.CHAR:
      returnMethodName = "returnChar";
      descriptor = "(Ljava/lang/Object;)C";
      break;
    case Type.DOUBLE:
      returnMethodName = "returnDouble";
      descriptor = "(Ljava/lang/Object;)D";
      break;
    case Type.FLOAT:
      returnMethodName = "returnFloat";
      descriptor = "(Ljava/lang/Object;)F";
      break;
    case Type.INT:
      returnMethodName = "returnInt";
      descriptor = "(Ljava/lang/Object;)I";
      break;
    case Type.LONG:
      returnMethodName = "returnLong";
      descriptor = "(Ljava/lang/Object;)J";
      break;
    case Type.SHORT:
      returnMethodName = "returnShort";
      descriptor = "(Ljava/lang/Object;)S";
      break;
    case Type.OBJECT:
    case Type.ARRAY:
      returnMethodName = "returnReference";
      descriptor = "(Ljava/lang/Object;)Ljava/lang/Object;";
      break;
    default:
      throw RecompilerError.invalidState();
    }

    if (type.getSort() != Type.VOID) {
      getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, returnMethodName, descriptor, false);
      // Reference getters return Object, so a CHECKCAST to the declared class or array type is
      // needed before the following ARETURN.
      if ((type.getSort() == Type.OBJECT) || (type.getSort() == Type.ARRAY)) {
        getInjector().visitTypeInsn(CHECKCAST, NSLRSupport.encodeName(type.getInternalName()));
      }
    }
  }

  /**
   * Pushes allocFrame(flags, stackCount), leaving the new frame object on the stack for the save,
   * invoke and restore steps. Both counts keep only their low 8 bits; bit 256 of the first
   * argument marks an instance method, bit 512 a call, read or write patch at GETFIELD, PUTFIELD
   * or a non-static invoke. Example: instance method, 3 locals, 2 stack slots, READ at GETFIELD
   * gives 3|256|512 = 771 and 2, with allocdSlots 5.
   */
  private void injectFrameAlloc(Patch patch, int variablesCount, int stackCount) {
    // Recorded before the 8-bit truncation below, as the base for negative indices.
    allocdSlots = variablesCount + stackCount;
    variablesCount &= 255;
    stackCount &= 255;

    if (!isCurrentMethodStatic) {
      variablesCount |= 256;
    }

    ArmrPatchType patchType = patch.getType();
    boolean lastOperandIsUninit = false;

    if ((patchType == ArmrPatchType.CALLSITE) || (patchType == ArmrPatchType.CALL) ||
        (patchType == ArmrPatchType.READSITE) || (patchType == ArmrPatchType.READ) ||
        (patchType == ArmrPatchType.WRITESITE) || (patchType == ArmrPatchType.WRITE))
    {
      switch (getCurrentOpcode()) {
      case GETFIELD:
      case INVOKEINTERFACE:
      case INVOKESPECIAL:
      case INVOKEVIRTUAL:
      case PUTFIELD:
        lastOperandIsUninit = true;
      }
    }
    if (lastOperandIsUninit) {
      variablesCount |= 512;
    }

    getInjector().allocTempStack(5);
    getInjector().visitIntInsn(SIPUSH, variablesCount);
    getInjector().visitIntInsn(SIPUSH, stackCount);
    getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, "allocFrame", "(II)Ljava/lang/Object;", false);
  }

  /**
   * Pops the frame object once all values are restored; negative indices have no base again until
   * the next injectFrameAlloc.
   */
  private void injectFrameDealloc() {
    getInjector().visitInsn(POP);
    allocdSlots = -1;
  }

  /**
   * Stores the value lying directly beneath the frame object into frame slot index: the trampoline
   * method takes (value, frame, index) and returns the frame, so where value and frame were, only
   * the frame remains.
   */
  private void saveValueFromStack(int index, Type type) {
    String methodName;
    String descriptor;

    switch (type.getSort()) {
    case Type.BOOLEAN:
      methodName = "saveBoolean";
      descriptor = "(ZLjava/lang/Object;I)Ljava/lang/Object;";
      break;
    case Type.CHAR:
      methodName = "saveChar";
      descriptor = "(CLjava/lang/Object;I)Ljava/lang/Object;";
      break;
    case Type.BYTE:
      methodName = "saveByte";
      descriptor = "(BLjava/lang/Object;I)Ljava/lang/Object;";
      break;
    case Type.SHORT:
      methodName = "saveShort";
      descriptor = "(SLjava/lang/Object;I)Ljava/lang/Object;";
      break;
    case Type.INT:
      methodName = "saveInt";
      descriptor = "(ILjava/lang/Object;I)Ljava/lang/Object;";
      break;
    case Type.FLOAT:
      methodName = "saveFloat";
      descriptor = "(FLjava/lang/Object;I)Ljava/lang/Object;";
      break;
    case Type.LONG:
      methodName = "saveLong";
      descriptor = "(JLjava/lang/Object;I)Ljava/lang/Object;";
      break;
    case Type.DOUBLE:
      methodName = "saveDouble";
      descriptor = "(DLjava/lang/Object;I)Ljava/lang/Object;";
      break;
    case Type.ARRAY:
    case Type.OBJECT:
      methodName = "saveReference";
      descriptor = "(Ljava/lang/Object;Ljava/lang/Object;I)Ljava/lang/Object;";
      break;
    default:
      throw RecompilerError.invalidState(type.toString());
    }

    // Negative indices count back from the end of the allocated slots: with allocdSlots 5, index
    // -1 becomes slot 4.
    index = index < 0? (allocdSlots + index): index;

    getInjector().visitIntInsn(SIPUSH, index);
    getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, methodName, descriptor, false);
  }

  /**
   * A null type stands for an unknown value and is handled as a reference.
   */
  static private int getExprSort(Type type) {
    return (type != null)? type.getSort(): Type.OBJECT;
  }

  /**
   * Pushes frame slot index above the frame object, which is DUP'ed as the getter's argument, and
   * returns whether the value already has a usable static type. Primitives, String and Object end
   * without a cast, other known references get a CHECKCAST, and only a null type returns false,
   * leaving an uncast Object that the caller must resolve by type inference.
   */
  private boolean restoreValueToStack(int index, Type type) {
    String methodName;
    String descriptor;
    boolean isTypeCheckNeeded;

    switch (getExprSort(type)) {
    case Type.BOOLEAN:
      methodName = "restoreBoolean";
      descriptor = "(Ljava/lang/Object;I)Z";
      isTypeCheckNeeded = true;
      break;
    case Type.CHAR:
      methodName = "restoreChar";
      descriptor = "(Ljava/lang/Object;I)C";
      isTypeCheckNeeded = true;
      break;
    case Type.BYTE:
      methodName = "restoreByte";
      descriptor = "(Ljava/lang/Object;I)B";
      isTypeCheckNeeded = true;
      break;
    case Type.SHORT:
      methodName = "restoreShort";
      descriptor = "(Ljava/lang/Object;I)S";
      isTypeCheckNeeded = true;
      break;
    case Type.INT:
      methodName = "restoreInt";
      descriptor = "(Ljava/lang/Object;I)I";
      isTypeCheckNeeded = true;
      break;
    case Type.FLOAT:
      methodName = "restoreFloat";
      descriptor = "(Ljava/lang/Object;I)F";
      isTypeCheckNeeded = true;
      break;
    case Type.LONG:
      methodName = "restoreLong";
      descriptor = "(Ljava/lang/Object;I)J";
      isTypeCheckNeeded = true;
      break;
    case Type.DOUBLE:
      methodName = "restoreDouble";
      descriptor = "(Ljava/lang/Object;I)D";
      isTypeCheckNeeded = true;
      break;
    case Type.ARRAY:
    case Type.OBJECT:
      if (STRING_TYPE.equals(type)) {
        methodName = "restoreString";
        descriptor = "(Ljava/lang/Object;I)Ljava/lang/String;";
        isTypeCheckNeeded = true;
      }
      else {
        methodName = "restoreReference";
        descriptor = "(Ljava/lang/Object;I)Ljava/lang/Object;";
        isTypeCheckNeeded = OBJECT_TYPE.equals(type);
      }
      break;
    default:
      throw RecompilerError.invalidState();
    }

    getInjector().visitInsn(DUP);
    index = index < 0? (allocdSlots + index): index;
    getInjector().visitIntInsn(SIPUSH, index);
    getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, methodName, descriptor, false);

    if (isTypeCheckNeeded) {
      return true;
    }

    // cast the restored reference to its declared type
    if (type != null) {
      getInjector().visitTypeInsn(CHECKCAST, NSLRSupport.encodeName(type.getInternalName()));
      return true;
    }

    return false;
  }

  /**
   * Resolves a local whose type differs between the paths reaching this instruction. From [frame,
   * value], the trampoline receives the frame, the slot and each competing type as a Class
   * constant, and inference returns the chosen type's position. A tableswitch over positions
   * 0..n-1 casts and stores the value with that type's store opcode; any other result drops the
   * value and leaves the local unchanged. Example: two competing types give cases 0 and 1 plus the
   * default.
   */
  private void injectTypeInferenceStoreTable(int instruction, int index) {
    if (index < 0) {
      throw RecompilerError.invalidState();
    }

    Type[] types = getDataFlowTable().getCompetingLocalsTypes(instruction, index);
    if ((types == null) || (types.length == 0)) {
      throw RecompilerError.invalidState();
    }

    getInjector().allocTempStack(6);
    // Puts the restored value beneath the frame so the trampoline calls chain on the frame; each
    // inferVariable and inferType call returns the object the next call receives.
    getInjector().visitInsn(SWAP);
    getInjector().visitIntInsn(SIPUSH, index);
    getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, "inferVariable", "(Ljava/lang/Object;I)Ljava/lang/Object;", false);

    for (Type type : types) {
      if (type == null) {
        BuiltInSelfTest.RECOMPILER.fail("invalid null value");
      }
      getInjector().visitLdcInsn(type);
      getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, "inferType", "(Ljava/lang/Object;Ljava/lang/Class;)Ljava/lang/Object;", false);
    }

    // DUP_X1 leaves a copy of the trampoline object under the value, so it is the top entry again
    // after the switch stores or pops the value.
    getInjector().visitInsn(DUP_X1);
    getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, "inference", "(Ljava/lang/Object;)I", false);

    Label defaultCase = new Label();
    Label[] labels = new Label[types.length];
    for (int i = 0;  i < labels.length; i++) {
      labels[i] = new Label();
    }
    Label reloadSwap = new Label();
    getInjector().visitTableSwitchInsn(0, labels.length - 1, defaultCase, labels);

    // switch cases
    getInjector().saveFrame();
    for (int i = 0;  i < labels.length; i++) {
      getInjector().visitSavedFrame(labels[i]);
      getInjector().visitTypeInsn(CHECKCAST, NSLRSupport.encodeName(types[i].getInternalName()));
      getInjector().visitVarInsn(types[i].getOpcode(ISTORE), index);
      getInjector().visitJumpInsn(GOTO, reloadSwap);
    }

    getInjector().visitSavedFrame(defaultCase);
    getInjector().visitInsn(POP);
    getInjector().saveFrame();
    getInjector().visitSavedFrame(reloadSwap);
  }

  /**
   * Writes frame slot index back into local index, directly when the type is known and through the
   * inference switch when it is not.
   */
  private void restoreValueToLocals(int instruction, int index, Type type) {
    boolean isDirectOpcodePossible = restoreValueToStack(index, type);
    if (isDirectOpcodePossible) {
      int opcode = (type != null)? type.getOpcode(ISTORE): ASTORE;
      getInjector().visitVarInsn(opcode, index);
    }
    else {
      injectTypeInferenceStoreTable(instruction, index);
    }
  }

  /**
   * Returns how many local slots to advance: a VOID slot is not written and counts as one, a long
   * or double counts as two, and an unknown type counts as one.
   */
  private int restoreValueFromLocalsInfo(int instruction, int index, Type type) {
    int size;
    if (type == Type.VOID_TYPE) {
      size = 1;
    }
    else {
      restoreValueToLocals(instruction, index, type);
      size = (type != null)? type.getSize(): 1;
    }

    return size;
  }

  /**
   * Lists the operand stack slots the current field or method instruction consumes, bottom to top,
   * with a VOID placeholder after each two-slot type so positions match stack slots; it serves as
   * fallback where the data flow table has no common type. GETSTATIC sits below the range and gets
   * null like every non-member instruction. Example: INVOKEVIRTUAL on class Foo with descriptor
   * (JI)V gives [Foo, J, VOID, I].
   */
  private Type[] getOpcodeDescriptorTypes() {
    final int opcode = getCurrentOpcode();
    Type[] methodTypes = null;

    if ((opcode >= PUTSTATIC) && (opcode <= INVOKEINTERFACE)) {
      ArrayList<Type> types = new ArrayList<Type>();
      int instruction = getCurrentInstruction();
      String descriptor = getDataFlowTable().readMemberDescriptor(instruction);
      Type selfType = null;

      switch (opcode) {
      case PUTSTATIC:
        // For PUTSTATIC the only operand is the value being stored, so the field's own type
        // describes it.
        selfType = Type.getType(descriptor);
        break;
      case GETFIELD:
        String className = getDataFlowTable().readMemberClass(instruction);
        selfType = Type.getObjectType(className);
        break;
      case PUTFIELD:
        className = getDataFlowTable().readMemberClass(instruction);
        selfType = Type.getObjectType(className);
        methodTypes = new Type[] { Type.getType(descriptor) };
        break;
      case INVOKESPECIAL:
      case INVOKEVIRTUAL:
      case INVOKEINTERFACE:
        className = getDataFlowTable().readMemberClass(instruction);
        selfType = Type.getObjectType(className);
        methodTypes = Type.getArgumentTypes(descriptor);
        break;
      case INVOKESTATIC:
        methodTypes = Type.getArgumentTypes(descriptor);
        break;
      default:
        throw RecompilerError.invalidState();
      }

      if (selfType != null) {
        types.add(selfType);
        if (selfType.getSize() > 1) {
          types.add(Type.VOID_TYPE);
        }
      }
      if (methodTypes != null) {
        for (Type methodType : methodTypes) {
          types.add(methodType);
          if (methodType.getSize() > 1) {
            types.add(Type.VOID_TYPE);
          }
        }
      }

      methodTypes = types.toArray(new Type[types.size()]);
    }

    return methodTypes;
  }

  /**
   * Restores locals after the patch ran, advancing by each slot's size. In instance methods slot 0
   * is saved but never written back, so the patch cannot replace this.
   */
  private void injectRestoreVariablesFromFrame(int instruction) {
    int localsCount = getDataFlowTable().getLocalsCount(instruction);
    int index = isCurrentMethodStatic? 0: 1;

    while (index < localsCount) {
      int size = restoreValueFromLocalsInfo(instruction, index, getDataFlowTable().getCommonLocalsType(instruction, index));
      index += size;
    }
  }

  /**
   * Rebuilds the operand stack above the part injectSaveOperandsToFrame left in place. The
   * downward scan finds the highest slot below the descriptor-covered top region whose type is
   * unknown; restoring starts just above it, which is where saving stopped. Example: 4 slots, 2
   * fallback types and an unknown slot 0 restore slots 1 to 3; with no unknown slot all 4 are
   * restored.
   */
  private void injectRestoreOperandsFromFrame(int instruction) {
    int stackCount = getDataFlowTable().getStackCount(instruction);
    if (stackCount == 0) {
      return;
    }

    // we treat OpcodeDescriptorTypes as fallback types in case the dataflow
    // analysis of the original class is not complete.
    Type[] fallbackTypes = getOpcodeDescriptorTypes();
    int fallbackTypesCount = fallbackTypes != null? fallbackTypes.length: 0;

    int fallbackFirstIndex = stackCount - fallbackTypesCount;
    int index;

    for (index = fallbackFirstIndex - 1;  index >= 0;  index--) {
      if (getDataFlowTable().getCommonStackType(instruction, index) == null) {
        break;
      }
    }
    // Steps back above the unknown slot, or to 0 when the scan ran past the bottom at -1.
    index++;

    while (index < stackCount) {
      int size;
      Type type = getDataFlowTable().getCommonStackType(instruction, index);
      if (type != null) {
        size = injectRestoreOperandFromFrame(index, type);
      }
      else {
        // An unknown type outside the descriptor-covered region has nothing to restore it with.
        if ((fallbackTypes == null) || (index < fallbackFirstIndex)) {
          throw RecompilerError.invalidState();
        }
        size = injectRestoreOperandFromFrame(index, fallbackTypes[index - fallbackFirstIndex]);
      }
      index += size;
    }
  }

  /**
   * Saves operands from the top of the stack down, each save consuming the slot right beneath the
   * frame. Fallback types are matched from the top; the loop stops at the first slot with neither
   * a known nor a fallback type, leaving it and every slot below on the real stack.
   */
  private void injectSaveOperandsToFrame(int instruction) {
    Type[] fallbackTypes = getOpcodeDescriptorTypes();

    int stackCount = getDataFlowTable().getStackCount(instruction);
    for (int i = 0;  i < stackCount;  i++) {
      // i counts from the top: with 3 slots, i = 0 handles slot 2.
      int actualIndex = stackCount - i - 1;

      Type type = getDataFlowTable().getCommonStackType(instruction, actualIndex);
      if (type != null) {
        injectSaveOperandToFrame(actualIndex, type);
      }
      else if (fallbackTypes == null || i >= fallbackTypes.length) {
        break;
      }
      else {
        injectSaveOperandToFrame(actualIndex, fallbackTypes[fallbackTypes.length - i - 1]);
      }
    }
  }

  /**
   * Saves every local slot in the data flow entry for this instruction; VOID slots are skipped and
   * unknown ones are loaded as references.
   */
  private void injectSaveVariablesToFrame(int instruction) {
    int localsCount = getDataFlowTable().getLocalsCount(instruction);
    for (int index = 0;  index < localsCount;  index++) {
      injectSaveVariableToFrame(index, getDataFlowTable().getCommonLocalsType(instruction, index));
    }
  }

  /**
   * Pushes one operand from the frame and moves it beneath the frame object: SWAP for one-slot
   * values, DUP2_X1 then POP2 for longs and doubles. Returns the number of stack slots it filled
   * so the caller's index steps over the second half of a wide value.
   */
  private int injectRestoreOperandFromFrame(int index, Type type) {
    if (index < 0) {
      throw RecompilerError.invalidState();
    }

    if (type == Type.VOID_TYPE) { // invalid JVM type; should be treated as an unknown type
      return 1;
    }

    int size;
    boolean isDirectOpcodePossible = restoreValueToStack(FrameImpl.operandToFrameIndex(index), type);
    if (isDirectOpcodePossible) {
      size = type.getSize();
    }
    else {
      size = 1;
    }

    if (size == 1) {
      getInjector().visitInsn(SWAP);
    }
    else {
      getInjector().visitInsn(DUP2_X1);
      getInjector().visitInsn(POP2);
    }

    return size;
  }

  /**
   * Loads local index, slides it beneath the frame object with the same SWAP or DUP2_X1/POP2
   * moves, and saves it into frame slot index; an unknown type is loaded with ALOAD.
   */
  private void injectSaveVariableToFrame(int index, Type type) {
    if (type == Type.VOID_TYPE) {
      return;
    }
    if (type == null) {
      type = OBJECT_TYPE;
    }

    getInjector().visitVarInsn(type.getOpcode(ILOAD), index);
    if (type.getSize() == 1) {
      getInjector().visitInsn(SWAP);
    }
    else {
      getInjector().visitInsn(DUP2_X1);
      getInjector().visitInsn(POP2);
    }

    saveValueFromStack(index, type);
  }

  /**
   * Saves the operand directly under the frame into the slot FrameImpl.operandToFrameIndex maps
   * operand position index to.
   */
  private void injectSaveOperandToFrame(int index, Type type) {
    if (index < 0) {
      throw RecompilerError.invalidState();
    }
    if (type == Type.VOID_TYPE) {
      return;
    }
    if (type == null) {
      type = OBJECT_TYPE;
    }

    saveValueFromStack(FrameImpl.operandToFrameIndex(index), type);
  }

  //==============================================================================================
  // instruction patch methods
  //==============================================================================================

  private void patchInstruction() {
    // Return patches queued by the previous field or call instruction are injected first, so they
    // run after that instruction and before this one. A pending line number is tested against LINE
    // patches only here, at the first patchable instruction after it, and then cleared whether or
    // not a patch matched; INSTRUCTION patches match on the instruction index.
    injectPendingReturnPatch();
    int instruction = getCurrentInstruction();
    boolean isLinePatchApplied = false;

    for (Patch patch : functionPatches) {
      if (lineNumber >= 0) {
        tryPatchingInstruction(patch, lineNumber, ArmrPatchType.LINE, instruction);
        isLinePatchApplied = true;
      }
      tryPatchingInstruction(patch, instruction, ArmrPatchType.INSTRUCTION, instruction);
    }

    if (isLinePatchApplied) {
      lineNumber = -1;
    }
  }

  /**
   * A patch is compiled only after it matches; one that fails to compile is skipped and not marked
   * applied.
   */
  private void tryPatchingInstruction(Patch patch, int address, ArmrPatchType type, int instruction) {
    if (patch.matches(type, address)) {
      CompileResult result = patch.compile(classloader, currentClassBytes);

      if (!result.hasCompilationErrors()) {
        injectInstructionCode(patch, instruction, result);
        patchController.markApplied(patch);
      }
    }
  }

  /**
   * Runs at the start of the code, before the first instruction; every compiling ENTRY patch is
   * injected in list order.
   */
  private void patchEntry() {
    for (Patch patch : functionPatches) {
      if (patch.matches(ArmrPatchType.ENTRY)) {
        CompileResult result = patch.compile(classloader, currentClassBytes);
        if (!result.hasCompilationErrors()) {
          injectInstructionCode(patch, getCurrentInstruction(), result);
          patchController.markApplied(patch);
        }
      }
    }
  }

  /**
   * Injected just before a return instruction, so any value about to be returned is on top of the
   * stack.
   */
  private void patchExit() {
    for (Patch patch : functionPatches) {
      if (patch.matches(ArmrPatchType.EXIT)) {
        CompileResult result = patch.compile(classloader, currentClassBytes);
        if (!result.hasCompilationErrors()) {
          injectExitCode(patch, getCurrentInstruction(), result);
          patchController.markApplied(patch);
        }
      }
    }
  }

  /**
   * Every matching CALLSITE patch whose occurrence is selected is injected before the call, each
   * putting receiver and arguments back for the original instruction. seenPatch comes before
   * matchesOccurrence, so the current site is counted before it is checked.
   */
  private void patchCallSite(int opcode, String className, String methodName, String methodDesc) {
    // increment occurrence counter for patch
    for (Patch patch : functionPatches) {
      if (!patch.matches(ArmrPatchType.CALLSITE, className, methodName, methodDesc)) {
        continue;
      }

      occurrencesCounter.seenPatch(patch);
      if (!occurrencesCounter.matchesOccurrence(patch)) {
        continue;
      }

      CompileResult result = patch.compile(classloader, currentClassBytes);
      if (!result.hasCompilationErrors()) {
        injectCallSiteCode(patch, opcode, className, methodName, methodDesc, result);
        patchController.markApplied(patch);
      }
    }
  }

  /**
   * Same scheme as call sites, for GETSTATIC and GETFIELD.
   */
  private void patchReadSite(int opcode, String className, String fieldName) {
    // increment occurrence counter for patch
    for (Patch patch : functionPatches) {
      if (!patch.matches(ArmrPatchType.READSITE, className, fieldName)) {
        continue;
      }

      occurrencesCounter.seenPatch(patch);
      if (!occurrencesCounter.matchesOccurrence(patch)) {
        continue;
      }

      CompileResult result = patch.compile(classloader, currentClassBytes);
      if (!result.hasCompilationErrors()) {
        injectReadSiteCode(patch, opcode, className, result);
        patchController.markApplied(patch);
      }
    }
  }

  /**
   * Same scheme for PUTSTATIC and PUTFIELD; fieldDesc sizes the stored value.
   */
  private void patchWriteSite(int opcode, String className, String fieldName, String fieldDesc) {
    // increment occurrence counter for patch
    for (Patch patch : functionPatches) {
      if (!patch.matches(ArmrPatchType.WRITESITE, className, fieldName)) {
        continue;
      }

      occurrencesCounter.seenPatch(patch);
      if (!occurrencesCounter.matchesOccurrence(patch)) {
        continue;
      }

      CompileResult result = patch.compile(classloader, currentClassBytes);
      if (!result.hasCompilationErrors()) {
        injectWriteSiteCode(patch, opcode, className, fieldDesc, result);
        patchController.markApplied(patch);
      }
    }
  }

  /**
   * The list is created lazily; null means nothing is queued.
   */
  private void savePendingReturnPatch(Patch patch, String descriptor, CompileResult result) {
    if (pendingReturnPatches == null) {
      pendingReturnPatches = new ArrayList<PendingReturnPatch>();
    }
    pendingReturnPatches.add(new PendingReturnPatch(patch, descriptor, result));
  }

  /**
   * Compiled now but injected at the next instruction, once the read has pushed its value.
   */
  private void patchReadReturn(String className, String fieldName, String fieldDesc) {
    // increment occurrence counter for patch
    for (Patch patch : functionPatches) {
      if (!patch.matches(ArmrPatchType.READRETURN, className, fieldName)) {
        continue;
      }

      occurrencesCounter.seenPatch(patch);
      if (!occurrencesCounter.matchesOccurrence(patch)) {
        continue;
      }

      CompileResult result = patch.compile(classloader, currentClassBytes);
      if (!result.hasCompilationErrors()) {
        savePendingReturnPatch(patch, fieldDesc, result);
      }
    }
  }

  /**
   * Queued like read returns, though injection of a write return uses only the compiled result.
   */
  private void patchWriteReturn(String className, String fieldName, String fieldDesc) {
    // increment occurrence counter for patch
    for (Patch patch : functionPatches) {
      if (!patch.matches(ArmrPatchType.WRITERETURN, className, fieldName)) {
        continue;
      }

      occurrencesCounter.seenPatch(patch);
      if (!occurrencesCounter.matchesOccurrence(patch)) {
        continue;
      }

      CompileResult result = patch.compile(classloader, currentClassBytes);
      if (!result.hasCompilationErrors()) {
        savePendingReturnPatch(patch, fieldDesc, result);
      }
    }
  }

  /**
   * Queued with the method descriptor, whose return type decides what value passes through the
   * frame after the call.
   */
  private void patchCallReturn(String className, String methodName, String methodDesc) {
    // increment occurrence counter for patch
    for (Patch patch : functionPatches) {
      if (!patch.matches(ArmrPatchType.CALLRETURN, className, methodName, methodDesc)) {
        continue;
      }

      occurrencesCounter.seenPatch(patch);
      if (!occurrencesCounter.matchesOccurrence(patch)) {
        continue;
      }

      CompileResult result = patch.compile(classloader, currentClassBytes);
      if (!result.hasCompilationErrors()) {
        savePendingReturnPatch(patch, methodDesc, result);
      }
    }
  }

  /**
   * Emits the queued patches in queue order, marks each applied only at injection, and clears the
   * queue.
   */
  private void injectPendingReturnPatch() {
    if (pendingReturnPatches == null) {
      return;
    }

    for (PendingReturnPatch pendingReturnPatch : pendingReturnPatches) {
      switch (pendingReturnPatch.patch.getType()) {
      case CALLRETURN:
        injectCallReturnCode(pendingReturnPatch.patch, pendingReturnPatch.descriptor, pendingReturnPatch.result);
        break;
      case READRETURN:
        injectReadReturnCode(pendingReturnPatch.patch, pendingReturnPatch.descriptor, pendingReturnPatch.result);
        break;
      case WRITERETURN:
        injectWriteReturnCode(pendingReturnPatch.patch, pendingReturnPatch.result);
        break;
      default:
        throw RecompilerError.invalidState(String.valueOf(pendingReturnPatch.patch.getType()));
      }

      patchController.markApplied(pendingReturnPatch.patch);
    }
    pendingReturnPatches = null;
  }

  /**
   * Replaces the read with at most one patch: the first matching one whose occurrence is selected
   * and that compiles. Every matching patch is still counted and passed to markSuppressedPatch
   * with whether an injection has happened by then, its own included. Returns whether the read was
   * replaced.
   */
  private boolean patchRead(int opcode, String className, String fieldName, String fieldDesc) {
    boolean isPatched = false;
    for (Patch patch : functionPatches) {
      if (!patch.matches(ArmrPatchType.READ, className, fieldName)) {
        continue;
      }

      occurrencesCounter.seenPatch(patch);
      if (!isPatched && occurrencesCounter.matchesOccurrence(patch)) {
        CompileResult result = patch.compile(classloader, currentClassBytes);
        if (!result.hasCompilationErrors()) {
          injectReadCode(patch, opcode, className, fieldDesc, result);
          isPatched = true;
          patchController.markApplied(patch);
        }
      }
      patchController.markSuppressedPatch(patch, isPatched);
    }
    return isPatched;
  }

  /**
   * Same single-winner scheme as patchRead, for field writes.
   */
  private boolean patchWrite(int opcode, String className, String fieldName, String fieldDesc) {
    boolean isPatched = false;
    for (Patch patch : functionPatches) {
      if (!patch.matches(ArmrPatchType.WRITE, className, fieldName)) {
        continue;
      }

      occurrencesCounter.seenPatch(patch);
      if (!isPatched && occurrencesCounter.matchesOccurrence(patch)) {
        CompileResult result = patch.compile(classloader, currentClassBytes);
        if (!result.hasCompilationErrors()) {
          injectWriteCode(patch, opcode, className, fieldDesc, result);
          isPatched = true;
          patchController.markApplied(patch);
        }
      }
      patchController.markSuppressedPatch(patch, isPatched);
    }
    return isPatched;
  }

  /**
   * Constructor invocations are never replaced, though CALLSITE and CALLRETURN patches still apply
   * to them; otherwise the same single-winner scheme as patchRead.
   */
  private boolean patchCall(int opcode, String className, String methodName, String methodDesc) {
    if (methodName.equals("<init>")) {
      return false;
    }

    boolean isPatched = false;
    for (Patch patch : functionPatches) {
      if (!patch.matches(ArmrPatchType.CALL, className, methodName, methodDesc)) {
        continue;
      }

      occurrencesCounter.seenPatch(patch);
      if (!isPatched && occurrencesCounter.matchesOccurrence(patch)) {
        CompileResult result = patch.compile(classloader, currentClassBytes);
        if (!result.hasCompilationErrors()) {
          injectCallCode(patch, opcode, className, methodName, methodDesc, result);
          isPatched = true;
          patchController.markApplied(patch);
        }
      }
      patchController.markSuppressedPatch(patch, isPatched);
    }
    return isPatched;
  }

  /**
   * At most one try region is opened per method: the loop stops at the first ERROR patch that
   * compiles, and the ERROR patches are injected later by patchErrorEpilogue.
   */
  private void patchErrorPrologue() {
    for (Patch patch : functionPatches) {
      if (patch.getType() == ArmrPatchType.ERROR) {
        CompileResult result = patch.compile(classloader, currentClassBytes);
        if (!result.hasCompilationErrors()) {
          initPendingErrorPatch();
          patchController.markApplied(patch);
          break;
        }
      }
    }
  }

  /**
   * For constructors startFrame stays null here; checkPendingErrorPatch opens the region at a
   * later instruction.
   */
  private void initPendingErrorPatch() {
    if (pendingErrorPatch != null) {
      BuiltInSelfTest.RECOMPILER.failIfEnabled("invalid state");
    }
    pendingErrorPatch = new PendingErrorPatch();

    // check if we need to inject right away
    // the check is done for constructors so we ensure super is called first
    if (isCurrentMethodStatic || !methodName.equals("<init>")) {
      injectErrorPrologueCode();
    }
  }

  /**
   * Closes the region at the end of the code and appends the handler: its frame is the start frame
   * with a Throwable on the stack, each compiling ERROR patch is injected in turn, and ATHROW
   * rethrows unless a patch returned from the method. With no open region nothing is emitted.
   */
  private void patchErrorEpilogue() {
    if (pendingErrorPatch != null) {
      getInjector().visitLabel(pendingErrorPatch.endTryBlock);
      getInjector().visitTryCatchBlock(pendingErrorPatch.startTryBlock, pendingErrorPatch.endTryBlock, pendingErrorPatch.startCatchBlock,
          "java/lang/Throwable");

      MethodInjector.Frame startFrame = pendingErrorPatch.startFrame;
      getInjector().initializeStackMapStackWithType(startFrame, "java/lang/Throwable");
      getInjector().visitSavedFrame(startFrame, pendingErrorPatch.startCatchBlock);

      for (Patch patch : functionPatches) {
        if (patch.getType() == ArmrPatchType.ERROR) {
          CompileResult result = patch.compile(classloader, currentClassBytes);
          if (!result.hasCompilationErrors()) {
            injectErrorEpilogueCode(patch, result);
            patchController.markApplied(patch);
          }
        }
      }
      getInjector().visitInsn(ATHROW);
      pendingErrorPatch = null;
    }
  }

  //==============================================================================================
  // Code injection methods (helpers)
  //==============================================================================================

  private void injectErrorPrologueCode() {
    // Captures the verifier frame at the try start and places startTryBlock there; the handler and
    // skip labels reuse this frame.
    pendingErrorPatch.saveStartFrame(getInjector().saveFrame(null));
    getInjector().visitSavedFrame(pendingErrorPatch.startFrame, pendingErrorPatch.startTryBlock);
  }

  /**
   * Runs one ERROR patch in the handler with the throwable on top of the stack. When the patch
   * names a location class, isError tests the throwable against that dotted name and a failed test
   * skips the patch. Locals are described by instruction 0, the method start, and are saved but
   * not restored; only the throwable is put back for the next patch or the ATHROW.
   */
  private void injectErrorEpilogueCode(Patch patch, CompileResult patchResult) {
    getInjector().allocTempStack(5);
    Label skipPatchLabel = null;
    String destClassName = patch.getClassNameOfLocation();

    if (destClassName != null && destClassName.length() > 0) {
      getInjector().visitInsn(DUP);
      getInjector().visitLdcInsn(NSLRSupport.encodeName(destClassName.replace('/', '.')));
      getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, "isError", "(Ljava/lang/Throwable;Ljava/lang/String;)Z");
      skipPatchLabel = new Label();
      getInjector().visitJumpInsn(IFEQ, skipPatchLabel);
    }

    injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(0), 1);
    Type throwableType = Type.getObjectType("java/lang/Throwable");
    injectSaveOperandToFrame(0, throwableType);
    injectSaveVariablesToFrame(0);
    injectPatchInvoke(patchResult);
    injectRestoreOperandFromFrame(0, throwableType);
    injectFrameDealloc();

    if (skipPatchLabel != null) {
      getInjector().visitSavedFrame(pendingErrorPatch.startFrame, skipPatchLabel);
    }
  }

  /**
   * Replaces a field read: a GETFIELD receiver is saved, the patch runs, and a value of the
   * field's type is pushed from frame operand 0 where the read's result would be. The field's size
   * in stack slots also covers the one-slot receiver.
   */
  private void injectReadCode(Patch patch, int opcode, String className, String fieldDesc, CompileResult patchResult) {
    Type type = Type.getType(fieldDesc);
    int stackCount = type.getSize();

    int instruction = getCurrentInstruction();
    injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(instruction), stackCount);

    if (opcode == GETFIELD) {
      injectSaveOperandToFrame(0, Type.getObjectType(className));
    }

    injectSaveVariablesToFrame(instruction);
    injectPatchInvoke(patchResult);
    injectRestoreVariablesFromFrame(instruction);
    injectRestoreOperandFromFrame(0, type);
    injectFrameDealloc();
  }

  /**
   * Runs the patch before the read and leaves the stack as it was, so the original GETSTATIC or
   * GETFIELD still executes; only GETFIELD has an operand to save.
   */
  private void injectReadSiteCode(Patch patch, int opcode, String className, CompileResult patchResult) {
    int stackCount = opcode == GETFIELD? 1: 0;

    int instruction = getCurrentInstruction();
    injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(instruction), stackCount);

    if (opcode == GETFIELD) {
      injectSaveOperandToFrame(0, Type.getObjectType(className));
    }

    injectSaveVariablesToFrame(instruction);
    injectPatchInvoke(patchResult);
    injectRestoreVariablesFromFrame(instruction);

    if (opcode == GETFIELD) {
      injectRestoreOperandFromFrame(0, Type.getObjectType(className));
    }

    injectFrameDealloc();
  }

  /**
   * Runs after the read, with its value on top: the value is saved, exposed to the patch, and
   * operand 0 is pushed back in its place.
   */
  private void injectReadReturnCode(Patch patch, String fieldDesc, CompileResult patchResult) {
    Type type = Type.getType(fieldDesc);

    int instruction = getCurrentInstruction();
    injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(instruction), type.getSize());
    injectSaveOperandToFrame(0, type);
    injectSaveVariablesToFrame(instruction);
    injectPatchInvoke(patchResult);
    injectRestoreVariablesFromFrame(instruction);
    injectRestoreOperandFromFrame(0, type);
    injectFrameDealloc();
  }

  /**
   * Replaces a field write. For PUTFIELD the stack holds receiver then value, so the value on top
   * is saved first as operand 1 and the receiver as operand 0. Nothing is restored; the operands
   * are consumed as the write would consume them.
   */
  private void injectWriteCode(Patch patch, int opcode, String className, String fieldDesc, CompileResult patchResult) {
    Type type = Type.getType(fieldDesc);
    int stackCount = type.getSize();
    if (opcode == PUTFIELD) {
      stackCount++;
    }

    int instruction = getCurrentInstruction();
    injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(instruction), stackCount);

    if (opcode == PUTFIELD) {
      injectSaveOperandToFrame(1, type);
      injectSaveOperandToFrame(0, Type.getObjectType(className));
    }
    else {
      injectSaveOperandToFrame(0, type);
    }

    injectSaveVariablesToFrame(instruction);
    injectPatchInvoke(patchResult);
    injectRestoreVariablesFromFrame(instruction);
    injectFrameDealloc();
  }

  /**
   * Saves the operands like injectWriteCode, then restores them bottom-up, receiver before value,
   * so the original write still runs.
   */
  private void injectWriteSiteCode(Patch patch, int opcode, String className, String fieldDesc, CompileResult patchResult) {
    Type type = Type.getType(fieldDesc);
    int stackCount = type.getSize();
    if (opcode == PUTFIELD) {
      stackCount++;
    }

    int instruction = getCurrentInstruction();
    injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(instruction), stackCount);

    if (opcode == PUTFIELD) {
      injectSaveOperandToFrame(1, type);
      injectSaveOperandToFrame(0, Type.getObjectType(className));
    }
    else {
      injectSaveOperandToFrame(0, type);
    }

    injectSaveVariablesToFrame(instruction);
    injectPatchInvoke(patchResult);
    injectRestoreVariablesFromFrame(instruction);

    if (opcode == PUTFIELD) {
      injectRestoreOperandFromFrame(0, Type.getObjectType(className));
      injectRestoreOperandFromFrame(1, type);
    }
    else {
      injectRestoreOperandFromFrame(0, type);
    }

    injectFrameDealloc();
  }

  /**
   * After a write no operand of it remains, so the frame carries locals only.
   */
  private void injectWriteReturnCode(Patch patch, CompileResult patchResult) {
    int instruction = getCurrentInstruction();
    injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(instruction), 0);
    injectSaveVariablesToFrame(instruction);
    injectPatchInvoke(patchResult);
    injectRestoreVariablesFromFrame(instruction);
    injectFrameDealloc();
  }

  private void injectPreCallCode(Patch patch, int frameStack, int opcode, String className, String methodName, String methodDesc, CompileResult patchResult) {
    int instruction = getCurrentInstruction();
    injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(instruction), frameStack);

    Type[] arguments = Type.getArgumentTypes(methodDesc);
    int argsSize = 0;
    for (Type arg : arguments) {
      argsSize += arg.getSize();
    }

    int frameIndex = argsSize;
    if (opcode == INVOKESTATIC) {
      frameIndex--;
    }

    for (int i = arguments.length - 1;  i >= 0;  i--) {
      Type arg = arguments[i];
      if (arg.getSize() > 1) {
        frameIndex--;
      }

      injectSaveOperandToFrame(frameIndex, arg);
      frameIndex--;
    }

    // The object under construction in an <init> call is not saved and stays on the real stack.
    if ((opcode != INVOKESTATIC) && !methodName.equals("<init>")) {
      injectSaveOperandToFrame(0, Type.getObjectType(className));
    }
    injectSaveVariablesToFrame(instruction);
    injectPatchInvoke(patchResult);
    injectRestoreVariablesFromFrame(instruction);
  }

  /**
   * Replaces a call: the frame must hold the arguments or the result, whichever needs more slots.
   * Example: instance (JI)D packs to (4 << 2) | 2, so argsSize 4, resultSize 2 and 4 frame stack
   * slots; as INVOKESTATIC argsSize would be 3. After the patch the result is pushed from operand
   * 0; a void call pushes nothing.
   */
  private void injectCallCode(Patch patch, int opcode, String className, String methodName, String methodDesc, CompileResult patchResult) {
    int argsAndResultSizes = Type.getArgumentsAndReturnSizes(methodDesc);

    // the argument size includes the implicit this slot, which static calls do not have
    int argsSize = argsAndResultSizes >> 2;
    if (opcode == INVOKESTATIC) {
      argsSize--;
    }
    int resultSize = argsAndResultSizes & 3;
    int maxSize = Math.max(argsSize, resultSize);

    injectPreCallCode(patch, maxSize, opcode, className, methodName, methodDesc, patchResult);

    Type returnType = Type.getReturnType(methodDesc);
    if (returnType != Type.VOID_TYPE) {
      injectRestoreOperandFromFrame(0, returnType);
    }

    injectFrameDealloc();
  }

  /**
   * Restores receiver and arguments bottom-up after the patch so the original call still executes.
   * For <init>, slot 0 was never saved, but frameIndex still skips it so numbering matches
   * injectPreCallCode.
   */
  private void injectCallSiteCode(Patch patch, int opcode, String className, String methodName, String methodDesc, CompileResult patchResult) {
    // the argument size includes the implicit this slot, which static calls do not have
    int argsSize = Type.getArgumentsAndReturnSizes(methodDesc) >> 2;
    if (opcode == INVOKESTATIC) {
      argsSize--;
    }

    injectPreCallCode(patch, argsSize, opcode, className, methodName, methodDesc, patchResult);

    int frameIndex = 0;
    if (opcode != INVOKESTATIC) {
      if (!methodName.equals("<init>")) {
        injectRestoreOperandFromFrame(frameIndex, Type.getObjectType(className));
      }
      frameIndex++;
    }

    Type[] arguments = Type.getArgumentTypes(methodDesc);
    for (int i = 0;  i < arguments.length;  i++) {
      Type arg = arguments[i];
      injectRestoreOperandFromFrame(frameIndex, arg);
      frameIndex++;

      if (arg.getSize() > 1) {
        frameIndex++;
      }
    }

    injectFrameDealloc();
  }

  /**
   * Runs after the call with its result, if any, on top; a void call leaves no operand, and the
   * VOID restore emits nothing.
   */
  private void injectCallReturnCode(Patch patch, String methodDesc, CompileResult patchResult) {
    int instruction = getCurrentInstruction();

    Type returnType = Type.getReturnType(methodDesc);
    injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(instruction), returnType != Type.VOID_TYPE? returnType.getSize(): 0);

    if (returnType != Type.VOID_TYPE) {
      injectSaveOperandToFrame(0, returnType);
    }

    injectSaveVariablesToFrame(instruction);
    injectPatchInvoke(patchResult);
    injectRestoreVariablesFromFrame(instruction);
    injectRestoreOperandFromFrame(0, returnType);
    injectFrameDealloc();
  }

  /**
   * For a void method VOID_TYPE has size 0, so the frame has no stack slots and the VOID save and
   * restore emit nothing; otherwise the return value passes through the frame and is pushed back
   * for the return instruction.
   */
  private void injectExitCode(Patch patch, int instruction, CompileResult patchResult) {
    Type returnType = Type.getReturnType(methodDesc);
    injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(instruction), returnType.getSize());

    if (returnType != Type.VOID_TYPE) {
      injectSaveOperandToFrame(0, returnType);
    }

    injectSaveVariablesToFrame(instruction);
    injectPatchInvoke(patchResult);
    injectRestoreVariablesFromFrame(instruction);
    injectRestoreOperandFromFrame(0, returnType);
    injectFrameDealloc();
  }

  /**
   * Used for LINE, INSTRUCTION and ENTRY patches: the whole operand stack and all locals known at
   * this instruction are saved, exposed to the patch and restored in reverse order.
   */
  private void injectInstructionCode(Patch patch, int instruction, CompileResult patchResult) {
    injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(instruction), getDataFlowTable().getStackCount(instruction));
    injectSaveOperandsToFrame(instruction);
    injectSaveVariablesToFrame(instruction);
    injectPatchInvoke(patchResult);
    injectRestoreVariablesFromFrame(instruction);
    injectRestoreOperandsFromFrame(instruction);
    injectFrameDealloc();
  }

  //==============================================================================================
  // Visitor methods
  //==============================================================================================
  private void checkPendingErrorPatch() {
    // Opens a constructor's delayed try region at the first instruction where local 0 is no longer
    // VOID. Runs before the patchable check, so the region can open at any instruction.
    if ((pendingErrorPatch != null) && (pendingErrorPatch.startFrame == null)) {
      if (getDataFlowTable().getCommonLocalsType(getCurrentInstruction(), 0) != Type.VOID_TYPE) {
        injectErrorPrologueCode();
      }
    }
  }

  /**
   * Every injection reads its types from the data flow table, so instructions without an entry
   * there are passed over.
   */
  private boolean isInstructionPatchable() {
    return (functionPatches != null) && getDataFlowTable().hasInstructionInfo(getCurrentInstruction());
  }

  /**
   * At method start the error region opens before entry patches are injected, so for a
   * non-constructor the entry patch code falls inside the try range.
   */
  @Override
  public boolean consumeCode() {
    if (isInstructionPatchable()) {
      patchErrorPrologue();
      patchEntry();
    }
    return false;
  }

  /**
   * Called after the last instruction, which is where the error handler is appended.
   */
  @Override
  public boolean consumeMaxs(int maxStack, int maxLocals) {
    if (isInstructionPatchable()) {
      patchErrorEpilogue();
    }
    return false;
  }

  /**
   * Instruction and line patches come first; for IRETURN through RETURN the EXIT patches follow,
   * just before the return executes.
   */
  @Override
  public boolean consumeInsn(int opcode) {
    checkPendingErrorPatch();
    if (!isInstructionPatchable()) {
      return false;
    }
    patchInstruction();
    if (opcode >= IRETURN && opcode <= RETURN) {
      patchExit();
    }
    return false;
  }

  /**
   * This and the other instruction callbacks that take no site patches apply only LINE and
   * INSTRUCTION patches at their position.
   */
  @Override
  public boolean consumeIntInsn(int opcode, int operand) {
    checkPendingErrorPatch();
    if (isInstructionPatchable()) {
      patchInstruction();
    }
    return false;
  }

  @Override
  public boolean consumeVarInsn(int opcode, int var) {
    checkPendingErrorPatch();
    if (isInstructionPatchable()) {
      patchInstruction();
    }
    return false;
  }

  @Override
  public boolean consumeTypeInsn(int opcode, String type) {
    checkPendingErrorPatch();
    if (isInstructionPatchable()) {
      patchInstruction();
    }
    return false;
  }

  /**
   * At a field access the site patches run before it, then at most one READ or WRITE patch may
   * replace it, and return patches are queued for the next instruction. The result reports whether
   * a replacement was injected.
   */
  @Override
  public boolean consumeFieldInsn(int opcode, String owner, String name, String desc) {
    checkPendingErrorPatch();
    if (!isInstructionPatchable()) {
      return false;
    }
    patchInstruction();

    boolean isPatched = false;
    switch (opcode) {
    case GETSTATIC:
    case GETFIELD:
      patchReadSite(opcode, owner, name);
      isPatched = patchRead(opcode, owner, name, desc);
      patchReadReturn(owner, name, desc);
      break;
    case PUTSTATIC:
    case PUTFIELD:
      patchWriteSite(opcode, owner, name, desc);
      isPatched = patchWrite(opcode, owner, name, desc);
      patchWriteReturn(owner, name, desc);
      break;
    default:
      break;
    }
    return isPatched;
  }

  /**
   * Same order for calls: CALLSITE before, at most one CALL replacement, CALLRETURN queued for the
   * next instruction.
   */
  @Override
  public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    checkPendingErrorPatch();
    if (!isInstructionPatchable()) {
      return false;
    }
    patchInstruction();
    patchCallSite(opcode, owner, name, desc);
    boolean isPatched = patchCall(opcode, owner, name, desc);
    patchCallReturn(owner, name, desc);
    return isPatched;
  }

  /**
   * Invokedynamic sites are not matched by call patches, only by LINE and INSTRUCTION patches.
   */
  @Override
  public boolean consumeInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
    checkPendingErrorPatch();
    if (isInstructionPatchable()) {
      patchInstruction();
    }
    return false;
  }

  @Override
  public boolean consumeJumpInsn(int opcode, Label label) {
    checkPendingErrorPatch();
    if (isInstructionPatchable()) {
      patchInstruction();
    }
    return false;
  }

  @Override
  public boolean consumeLdcInsn(Object cst) {
    checkPendingErrorPatch();
    if (isInstructionPatchable()) {
      patchInstruction();
    }
    return false;
  }

  @Override
  public boolean consumeIincInsn(int var, int increment) {
    checkPendingErrorPatch();
    if (isInstructionPatchable()) {
      patchInstruction();
    }
    return false;
  }

  @Override
  public boolean consumeTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    checkPendingErrorPatch();
    if (isInstructionPatchable()) {
      patchInstruction();
    }
    return false;
  }

  @Override
  public boolean consumeLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    checkPendingErrorPatch();
    if (isInstructionPatchable()) {
      patchInstruction();
    }
    return false;
  }

  @Override
  public boolean consumeMultiANewArrayInsn(String desc, int dims) {
    checkPendingErrorPatch();
    if (isInstructionPatchable()) {
      patchInstruction();
    }
    return false;
  }

  /**
   * Kept until patchInstruction checks it against LINE patches at the next patchable instruction.
   */
  @Override
  public boolean consumeLineNumber(int line, Label start) {
    lineNumber = line;
    return false;
  }

  /**
   * Logs the patches the controller left unlinked in this class; applied and suppressed lists are
   * printed only in debug builds.
   */
  @Override
  public void visitClassEnd() {
    patchController.logNonLinkedPatches();

    if (BuildInfo.isDebugBuild()) {
      VMLog.debug(LOG_CATEGORY, "Patch stats for target class: " + getClassName());
      VMLog.debug(LOG_CATEGORY, "Active patches:\n" + patchController.getActivePatches());
      VMLog.debug(LOG_CATEGORY, "Suppressed patches:\n" + patchController.getSuppressedPatches());
    }
  }
}
