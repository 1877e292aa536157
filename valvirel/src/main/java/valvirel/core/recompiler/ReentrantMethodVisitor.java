/*
 * Sits between ASM's per-method events and an array of MethodConsumer plug-ins, checking each
 * event before deciding who handles it. For each method, visitMethod resets per-method state and
 * offers the whole method to the consumers; if none claims it, visitCode may let one consumer
 * claim only the code. An event with a claimer goes only to that claimer; otherwise it is offered
 * to each consumer in array order until one accepts, and an event nobody accepts is passed on to
 * the MethodInjector held as the ASM delegate. Each instruction advances a byte offset checked
 * through the ClassReaderVerifier, and type names are screened against restricted package
 * prefixes. Any accepted event marks the owning class modified.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.TypePath;

import valvirel.core.agent.AgentEnvironment;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.VMLog;
import valvirel.core.env.Environment;
import valvirel.core.env.TraceExceptions;

@Inaccessible
public final class ReentrantMethodVisitor extends MethodVisitor implements Opcodes,
                                                                           AdditionalOpcodes
{
  /**
   * Internal-name prefixes that verifyTypeAccess searches for in descriptors and names; set once
   * for the whole class by the static block below.
   */
  private static String[] ILLEGAL_ACCESS_TYPES;
  static {
    // In host unit-test mode the list is empty, so the loop in verifyTypeAccess has nothing to
    // match and no reference is ever rejected.
    if (DebugOptions.isHostUnitTestsRunAndExitMode())
      ILLEGAL_ACCESS_TYPES = new String[0];
    else
      ILLEGAL_ACCESS_TYPES = new String[] { "valvirel/", "obnonex/", "drlvm/" };
  }

  /**
   * Characters that can sit just before the 'L' that starts a class type inside a descriptor: '('
   * opens the argument list, ')' precedes the return type, '[' is an array dimension and ';' ends
   * the previous class type.
   */
  private static final String TYPE_DELIMITERS = "()[;";

  private final ReentrantClassVisitor reentrantClassVisitor;
  private final boolean isObnonexClass;
  /**
   * Entries are replaced in place by visitClass; a null entry is skipped by every loop in this
   * class.
   */
  private final MethodConsumer[] consumers;

  /**
   * Consumer that claimed the whole method in visitMethod; while set, it alone is asked about
   * every later event of that method.
   */
  private MethodConsumer methodConsumer;
  /**
   * Consumer that claimed only the code in visitCode; it is set only when no method consumer
   * exists, so at most one of the two fields is non-null.
   */
  private MethodConsumer codeConsumer;

  private ClassReaderVerifier classReader;

  /**
   * Starts at -1 so the first resetForNextMethod makes it 0; it counts methods in visit order and
   * indexes the class reader's per-method data.
   */
  private int methodIndex = -1;
  /**
   * Integer.MIN_VALUE in this field and the next means no instruction of the current method has
   * been seen yet.
   */
  private int currentOpcodeOffset;
  private int currentOpcodeLength;

  ReentrantMethodVisitor(ReentrantClassVisitor rcv)
  {
    // The delegate is a fresh MethodInjector, so every event this class does not divert ends up
    // there through the super calls.
    super(Opcodes.ASM9, new MethodInjector(rcv));
    reentrantClassVisitor = rcv;
    consumers = rcv.getRecompiler().getMethodConsumers();
    isObnonexClass = rcv.getReentrantClass().isObnonexClass();
    classReader = rcv.getClassReader();
  }

  /**
   * The cast holds because the constructor passes a MethodInjector as the delegate and nothing in
   * this class assigns mv.
   */
  private MethodInjector getInjector() {
    return (MethodInjector)mv;
  }

  public ClassReaderVerifier getClassReader() {
    return classReader;
  }

  /**
   * Lets each consumer substitute itself for the class being visited; a consumer that returns null
   * drops out because its slot becomes null, and each survivor gets a back-reference to this
   * visitor so it can query the current method and instruction.
   */
  void visitClass()
  {
    for (int i = 0; i < consumers.length; i++) {
      MethodConsumer consumer = consumers[i];
      if (consumer != null) {
        consumers[i] = consumer = consumer.visitClass(reentrantClassVisitor);
        if (consumer != null)
          consumer.setReentrantMethodVisitor(this);
      }
    }
  }

  /**
   * Must run once per method before any of its events, since the offset arithmetic and the class
   * reader's per-method lookups depend on methodIndex and the cleared sentinels.
   */
  private void resetForNextMethod(MethodVisitor mv,
                                  int modifiers,
                                  String name,
                                  String desc)
  {
    methodConsumer = null;
    codeConsumer = null;
    ++methodIndex;
    currentOpcodeOffset = Integer.MIN_VALUE;
    currentOpcodeLength = Integer.MIN_VALUE;
    int maxStack;
    int maxLocals;
    // && binds tighter than ||, so the test reads as (not abstract and not native) or <clinit>;
    // those methods take their sizes from the class reader's recorded data.
    if ((modifiers & Opcodes.ACC_ABSTRACT) == 0
      && (modifiers & Opcodes.ACC_NATIVE) == 0
      || name.equals("<clinit>"))
    {
      maxStack = classReader.getMaxStack(methodIndex);
      maxLocals = classReader.getMaxLocals(methodIndex);
    }
    else {
      maxStack = 0;
      // Type.getArgumentsAndReturnSizes packs the argument slot count, which includes one slot for
      // an implicit this, above two bits of return size; shifting right by 2 keeps the slot count,
      // so "(JI)V" gives (4 << 2 | 0) >> 2 = 4.
      maxLocals = Type.getArgumentsAndReturnSizes(desc) >> 2;
    }
    getInjector().visitMethod(mv,
                              modifiers,
                              name,
                              desc,
                              maxStack,
                              maxLocals);
  }

  void visitMethod(MethodVisitor mv,
                   int modifiers,
                   String name,
                   String desc,
                   String signature,
                   String[] exceptions)
  {
    // The descriptor is screened before any state changes, so a thrown IllegalAccessError leaves
    // methodIndex and the claims untouched.
    verifyTypeAccess(desc);
    resetForNextMethod(mv, modifiers, name, desc);

    boolean accepted = false;
    // Consumers are asked in array order and the loop stops at the first acceptance, so later
    // consumers are neither asked nor given the injector.
    for (int i = 0; i < consumers.length && !accepted; i++) {
      MethodConsumer consumer = consumers[i];
      if (consumer != null) {
        consumer.setInjector(getInjector());
        accepted = consumer.consumeMethod(modifiers, name, desc, signature, exceptions);
        if (accepted)
          methodConsumer = consumer;
      }
    }
    if (accepted)
      reentrantClassVisitor.markModified();
  }

  /**
   * Every remaining consumer hears about the class end before the injector does.
   */
  void visitClassEnd()
  {
    for (int i = 0; i < consumers.length; i++) {
      MethodConsumer consumer = consumers[i];
      if (consumer != null)
        consumer.visitClassEnd();
    }
    getInjector().visitClassEnd();
  }

  /**
   * Returns the method claimer if there is one, else the code claimer, else null, in which case
   * the code events fall back to asking every consumer.
   */
  private MethodConsumer getMethodOrCodeConsumer() {
    return methodConsumer != null? methodConsumer : codeConsumer;
  }

  /**
   * Computes the byte offset of the instruction being visited: the first at 0, each later one at
   * the previous offset plus the length the class reader returned, so lengths 3 then 1 put the
   * third instruction at 4. It must be called exactly once per instruction, in order; labels,
   * frames, line numbers and try-catch entries do not call it because they occupy no bytecode.
   */
  private void verifyOpcode()
  {
    if (currentOpcodeOffset == Integer.MIN_VALUE)
      currentOpcodeOffset = 0;
    else
      currentOpcodeOffset += currentOpcodeLength;
    currentOpcodeLength = classReader.verifyOpcode(methodIndex, currentOpcodeOffset);
    // The injector learns the instruction's position before any consumer or the delegate sees the
    // instruction itself.
    getInjector().nextInstruction(methodIndex, currentOpcodeOffset, currentOpcodeLength);
  }

  public int getCurrentMethod() {
    return methodIndex;
  }

  /**
   * Before the first instruction of a method the sentinel is still set, and 0 is reported instead.
   */
  public int getCurrentInstruction() {
    if (currentOpcodeOffset != Integer.MIN_VALUE)
      return currentOpcodeOffset;
    return 0;
  }

  /**
   * @param type The fully-qualified type name (delimited by '/'),
   *   or a full descriptor consisting of L<fully-qualified type name>;
   */
  private void verifyTypeAccess(String type)
  {
    // While exception tracing is on, and for classes that are already loaded, references are not
    // screened at all.
    if (TraceExceptions.ENABLED)
      return;  // TODO: Log as a 'hot' error?
    if (reentrantClassVisitor.isAlreadyLoaded())
      return;
    // Classes flagged as Obnonex classes and sun/reflect/ generated classes may refer to the
    // restricted packages.
    if (!isObnonexClass
      && !reentrantClassVisitor.getClassName().startsWith("sun/reflect/"))
    {
      // Every occurrence of every prefix is examined, advancing by one character so overlapping
      // matches are also found; one rejected occurrence is enough to call throwIllegalAccess.
      for (String illegalName: ILLEGAL_ACCESS_TYPES) {
        int in = type.indexOf(illegalName);
        while (in >= 0) {
          // In an agent environment throwIllegalAccess returns normally, so the scan simply goes
          // on.
          if (isIllegalType(type, illegalName, in))
            throwIllegalAccess(type);
          in = type.indexOf(illegalName, in + 1);
        }
      }
    }
  }

  /**
   * Decides whether the prefix match at index in begins a real type name rather than lying inside
   * a longer one. Example: for "(ILvalvirel/X;)V" the match is at 3 and is preceded by 'L', but
   * the character before that is 'I', which is not a delimiter, so the descriptor's argument types
   * are parsed and "valvirel/X" is found.
   */
  private boolean isIllegalType(String type, String illegalName, int in) {
    // A match at index 0 means the string is itself a restricted internal name, such as
    // "valvirel/core/Foo".
    if (in == 0)
      return true;
    // A match not preceded by 'L' is inside some other name, such as "org/valvirel/", and is not
    // treated as a reference to the restricted package.
    if (type.charAt(in - 1) != 'L')
      return false;
    // The 'L' is the first character, as in the field descriptor "Lvalvirel/X;".
    if (in == 1)
      return true;
    if (TYPE_DELIMITERS.indexOf(type.charAt(in - 2)) >= 0)
      return true;
    // Reached when a primitive code such as 'I' or 'J' precedes the 'L'; only object and array
    // argument types are inspected, and an array's internal name keeps its element descriptor, so
    // "[Lvalvirel/X;" also matches.
    for (Type t: Type.getArgumentTypes(type)) {
      int sort = t.getSort();
      if ((sort == Type.OBJECT || sort == Type.ARRAY)
        && t.getInternalName().contains(illegalName))
        return true;
    }
    return false;
  }

  /**
   * Raises the same error the JVM uses for illegal access, for example "tried to access valvirel/X
   * from class a/B"; in an agent environment it returns without raising, so the reference is
   * allowed through.
   */
  private void throwIllegalAccess(String type) {
    if (Environment.getEnvironment() instanceof AgentEnvironment)
      return;
    throw new IllegalAccessError("tried to access " + type
      + " from class " + reentrantClassVisitor.getClassName());
  }

  /**********************************************************************/
  /* ANNOTATIONS                                                        */
  /**********************************************************************/

  @Override
  public AnnotationVisitor visitAnnotationDefault()
  {
    // ASM visits annotation defaults, annotations and attributes before visitCode, so only a
    // method claimer can exist here; a non-null visitor means a consumer takes over the
    // annotation's contents and the delegate never sees them.
    AnnotationVisitor av = null;
    if (methodConsumer == null) {
      for (int i = 0; i < consumers.length && av == null; i++) {
        MethodConsumer consumer = consumers[i];
        if (consumer != null) {
          av = consumer.consumeAnnotationDefault();
        }
      }
    }
    else
      av = methodConsumer.consumeAnnotationDefault();

    if (av == null)
      av = super.visitAnnotationDefault();
    else
      reentrantClassVisitor.markModified();
    return av;
  }

  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible)
  {
    verifyTypeAccess(desc);
    // A consumer that returns a visitor receives the annotation's values; a null from every
    // consumer sends the annotation on to the injector unchanged.
    AnnotationVisitor av = null;
    if (methodConsumer == null) {
      for (int i = 0; i < consumers.length && av == null; i++) {
        MethodConsumer consumer = consumers[i];
        if (consumer != null) {
          av = consumer.consumeAnnotation(desc, visible);
        }
      }
    }
    else
      av = methodConsumer.consumeAnnotation(desc, visible);

    if (av == null)
      av = super.visitAnnotation(desc, visible);
    else
      reentrantClassVisitor.markModified();
    return av;
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath,
                                               String desc, boolean visible)
  {
    // A null descriptor makes the method return null, so the annotation reaches neither the
    // consumers nor the injector and ASM skips its contents.
    if (desc == null)
      return null;

    verifyTypeAccess(desc);
    AnnotationVisitor av = null;
    if (methodConsumer == null) {
      for (int i = 0; i < consumers.length && av == null; i++) {
        MethodConsumer consumer = consumers[i];
        if (consumer != null) {
          av = consumer.consumeTypeAnnotation(typeRef, typePath, desc, visible);
        }
      }
    }
    else
      av = methodConsumer.consumeTypeAnnotation(typeRef, typePath, desc, visible);

    if (av == null)
      av = super.visitTypeAnnotation(typeRef, typePath, desc, visible);
    else
      reentrantClassVisitor.markModified();
    return av;
  }

  @Override
  public AnnotationVisitor visitParameterAnnotation(int parameter,
                                                    String desc,
                                                    boolean visible)
  {
    verifyTypeAccess(desc);
    // Same claim-then-fallback rule as for method annotations, applied per parameter index.
    AnnotationVisitor av = null;
    if (methodConsumer == null) {
      for (int i = 0; i < consumers.length && av == null; i++) {
        MethodConsumer consumer = consumers[i];
        if (consumer != null) {
          av = consumer.consumeParameterAnnotation(parameter, desc, visible);
        }
      }
    }
    else
      av = methodConsumer.consumeParameterAnnotation(parameter, desc, visible);

    if (av == null)
      av = super.visitParameterAnnotation(parameter, desc, visible);
    else
      reentrantClassVisitor.markModified();
    return av;
  }

  @Override
  public void visitAttribute(Attribute attribute)
  {
    // A consumer returning true swallows the attribute, and the injector never sees it.
    boolean accepted = false;
    if (methodConsumer == null) {
      for (int i = 0; i < consumers.length && !accepted; i++) {
        MethodConsumer consumer = consumers[i];
        if (consumer != null) {
          accepted = consumer.consumeAttribute(attribute);
        }
      }
    }
    else
      accepted = methodConsumer.consumeAttribute(attribute);

    if (!accepted)
      super.visitAttribute(attribute);
    else
      reentrantClassVisitor.markModified();
  }

  /**********************************************************************/
  /* CODE                                                               */
  /**********************************************************************/

  @Override
  public void visitCode()
  {
    // Opens code verification before any instruction is checked; visitEnd closes it.
    classReader.startVerifyCode();

    boolean accepted = false;
    // Only without a method claimer can a consumer become the code claimer here; with one, its
    // answer decides only whether the injector gets visitCode.
    if (methodConsumer == null) {
      for (int i = 0; i < consumers.length && !accepted; i++)
      {
        MethodConsumer consumer = consumers[i];
        if (consumer != null) {
          accepted = consumer.consumeCode();
          if (accepted)
            codeConsumer = consumer;
        }
      }
    }
    else
      accepted = methodConsumer.consumeCode();

    if (!accepted)
      super.visitCode();
    else
      reentrantClassVisitor.markModified();
  }

  @Override
  public void visitFrame(int type,
                         int local,
                         Object[] local2,
                         int stack,
                         Object[] stack2)
  {
    // Frames occupy no bytecode, so no offset is advanced before they are offered.
    boolean accepted = false;
    MethodConsumer consumer = null;
    if ((consumer = getMethodOrCodeConsumer()) == null) {
      for (int i = 0; i < consumers.length && !accepted; i++) {
        consumer = consumers[i];
        if (consumer != null) {
          accepted = consumer.consumeFrame(type, local, local2, stack, stack2);
        }
      }
    }
    else
      accepted = consumer.consumeFrame(type, local, local2, stack, stack2);

    if (!accepted)
      super.visitFrame(type, local, local2, stack, stack2);
    else
      reentrantClassVisitor.markModified();
  }

  @Override
  public void visitInsn(int opcode)
  {
    // The offset is advanced before consumers are asked, so a consumer calling
    // getCurrentInstruction while handling the instruction gets this instruction's offset.
    verifyOpcode();

    boolean accepted = false;
    MethodConsumer consumer = null;
    if ((consumer = getMethodOrCodeConsumer()) == null) {
      for (int i = 0; i < consumers.length && !accepted; i++) {
        consumer = consumers[i];
        if (consumer != null) {
          accepted = consumer.consumeInsn(opcode);
        }
      }
    }
    else
      accepted = consumer.consumeInsn(opcode);

    if (!accepted)
      super.visitInsn(opcode);
    else
      reentrantClassVisitor.markModified();
  }

  @Override
  public void visitIntInsn(int opcode, int operand)
  {
    // The operand is not type-checked, since it carries only a number such as a constant or an
    // array element kind.
    verifyOpcode();

    boolean accepted = false;
    MethodConsumer consumer = null;
    if ((consumer = getMethodOrCodeConsumer()) == null) {
      for (int i = 0; i < consumers.length && !accepted; i++) {
        consumer = consumers[i];
        if (consumer != null) {
          accepted = consumer.consumeIntInsn(opcode, operand);
        }
      }
    }
    else
      accepted = consumer.consumeIntInsn(opcode, operand);

    if (!accepted)
      super.visitIntInsn(opcode, operand);
    else
      reentrantClassVisitor.markModified();
  }

  @Override
  public void visitVarInsn(int opcode, int var)
  {
    verifyOpcode();

    boolean accepted = false;
    MethodConsumer consumer = null;
    if ((consumer = getMethodOrCodeConsumer()) == null) {
      for (int i = 0; i < consumers.length && !accepted; i++) {
        consumer = consumers[i];
        if (consumer != null) {
          accepted = consumer.consumeVarInsn(opcode, var);
        }
      }
    }
    else
      accepted = consumer.consumeVarInsn(opcode, var);

    if (!accepted)
      super.visitVarInsn(opcode, var);
    else
      reentrantClassVisitor.markModified();
  }

  @Override
  public void visitTypeInsn(int opcode, String type)
  {
    // Both the position check and the type screen run before consumers see the instruction,
    // whoever ends up handling it.
    verifyOpcode();
    verifyTypeAccess(type);

    boolean accepted = false;
    MethodConsumer consumer = null;
    if ((consumer = getMethodOrCodeConsumer()) == null) {
      for (int i = 0; i < consumers.length && !accepted; i++) {
        consumer = consumers[i];
        if (consumer != null) {
          accepted = consumer.consumeTypeInsn(opcode, type);
        }
      }
    }
    else
      accepted = consumer.consumeTypeInsn(opcode, type);

    if (!accepted)
      super.visitTypeInsn(opcode, type);
    else
      reentrantClassVisitor.markModified();
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc)
  {
    verifyOpcode();
    // Both the owner's internal name and the field descriptor are screened, so a restricted class
    // used as either owner or field type is caught.
    verifyTypeAccess(owner);
    verifyTypeAccess(desc);

    boolean accepted = false;
    MethodConsumer consumer = null;
    if ((consumer = getMethodOrCodeConsumer()) == null) {
      for (int i = 0; i < consumers.length && !accepted; i++) {
        consumer = consumers[i];
        if (consumer != null) {
          accepted = consumer.consumeFieldInsn(opcode, owner, name, desc);
        }
      }
    }
    else
      accepted = consumer.consumeFieldInsn(opcode, owner, name, desc);

    if (!accepted)
      super.visitFieldInsn(opcode, owner, name, desc);
    else
      reentrantClassVisitor.markModified();
  }

  @Override
  @Deprecated
  /**
   * This is the ASM4 invocation of visitMethodInsn, which we should
   * never call.
   */
  public final void visitMethodInsn(int opcode, String owner, String name, String desc)
  {
    // Any call to the four-argument form fails: the assertion reports it and
    // RecompilerError.invalidState() is thrown.
    VMLog.__assert(false, "ASM4 version of visitMethodInsn is being called by ASM5+ API");
    throw RecompilerError.invalidState();
  }

  @Override
  public void visitMethodInsn(int opcode,
                              String owner,
                              String name,
                              String desc,
                              boolean itf)
  {
    verifyOpcode();
    verifyTypeAccess(owner);
    verifyTypeAccess(desc);
    // The class reader gets the offset just computed by verifyOpcode, tying the call check to this
    // exact instruction.
    classReader.verifyMethodInsn(opcode, desc, itf, methodIndex, currentOpcodeOffset);

    boolean accepted = false;
    MethodConsumer consumer = null;
    if ((consumer = getMethodOrCodeConsumer()) == null) {
      for (int i = 0; i < consumers.length && !accepted; i++) {
        consumer = consumers[i];
        if (consumer != null) {
          accepted = consumer.consumeMethodInsn(opcode, owner, name, desc, itf);
        }
      }
    }
    else
      accepted = consumer.consumeMethodInsn(opcode, owner, name, desc, itf);

    if (!accepted)
      super.visitMethodInsn(opcode, owner, name, desc, itf);
    else
      reentrantClassVisitor.markModified();
  }

  @Override
  public void visitInvokeDynamicInsn(String name,
                                     String desc,
                                     Handle bsm,
                                     Object... bsmArgs)
  {
    verifyOpcode();
    // Only the call-site descriptor is screened; the bootstrap handle and its arguments are passed
    // to consumers as they are.
    verifyTypeAccess(desc);

    boolean accepted = false;
    MethodConsumer consumer = null;
    if ((consumer = getMethodOrCodeConsumer()) == null) {
      for (int i = 0; i < consumers.length && !accepted; i++) {
        consumer = consumers[i];
        if (consumer != null) {
          accepted = consumer.consumeInvokeDynamicInsn(name, desc, bsm, bsmArgs);
        }
      }
    }
    else
      accepted = consumer.consumeInvokeDynamicInsn(name, desc, bsm, bsmArgs);

    if (!accepted)
      super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
    else
      reentrantClassVisitor.markModified();
  }

  /**
   * Unlike visitMethodInsn, the class reader checks the jump before verifyOpcode advances the
   * offset, so during that check currentOpcodeOffset still holds the previous instruction.
   */
  private void verifyJumpInsn(int opcode, Label label) {
    classReader.verifyJumpInsn(opcode, label);
    verifyOpcode();
  }

  @Override
  public void visitJumpInsn(int opcode, Label label)
  {
    verifyJumpInsn(opcode, label);

    boolean accepted = false;
    MethodConsumer consumer = null;
    if ((consumer = getMethodOrCodeConsumer()) == null) {
      for (int i = 0; i < consumers.length && !accepted; i++) {
        consumer = consumers[i];
        if (consumer != null) {
          accepted = consumer.consumeJumpInsn(opcode, label);
        }
      }
    }
    else
      accepted = consumer.consumeJumpInsn(opcode, label);

    if (!accepted)
      super.visitJumpInsn(opcode, label);
    else
      reentrantClassVisitor.markModified();
  }

  @Override
  public void visitLabel(Label label)
  {
    // Labels mark positions without occupying bytes, so no offset is advanced here.
    boolean accepted = false;
    MethodConsumer consumer = null;
    if ((consumer = getMethodOrCodeConsumer()) == null) {
      for (int i = 0; i < consumers.length && !accepted; i++) {
        consumer = consumers[i];
        if (consumer != null) {
          accepted = consumer.consumeLabel(label);
        }
      }
    }
    else
      accepted = consumer.consumeLabel(label);

    if (!accepted)
      super.visitLabel(label);
    else
      reentrantClassVisitor.markModified();
  }

  @Override
  public void visitLdcInsn(Object cst)
  {
    verifyOpcode();
    // Only Type constants are screened, by their internal name; strings, numbers and other
    // constants pass without a check.
    if (cst instanceof Type)
      verifyTypeAccess(((Type)cst).getInternalName());

    boolean accepted = false;
    MethodConsumer consumer = null;
    if ((consumer = getMethodOrCodeConsumer()) == null) {
      for (int i = 0; i < consumers.length && !accepted; i++) {
        consumer = consumers[i];
        if (consumer != null) {
          accepted = consumer.consumeLdcInsn(cst);
        }
      }
    }
    else
      accepted = consumer.consumeLdcInsn(cst);

    if (!accepted)
      super.visitLdcInsn(cst);
    else
      reentrantClassVisitor.markModified();
  }

  @Override
  public void visitIincInsn(int var, int increment)
  {
    verifyOpcode();

    boolean accepted = false;
    MethodConsumer consumer = null;
    if ((consumer = getMethodOrCodeConsumer()) == null) {
      for (int i = 0; i < consumers.length && !accepted; i++) {
        consumer = consumers[i];
        if (consumer != null) {
          accepted = consumer.consumeIincInsn(var, increment);
        }
      }
    }
    else
      accepted = consumer.consumeIincInsn(var, increment);

    if (!accepted)
      super.visitIincInsn(var, increment);
    else
      reentrantClassVisitor.markModified();
  }

  /**
   * As with jumps, the class reader checks the target labels before the offset moves to this
   * instruction.
   */
  private void verifySwitchInsn(Label dflt, Label[] label) {
    classReader.verifySwitchInsn(dflt, label);
    verifyOpcode();
  }

  @Override
  public void visitTableSwitchInsn(int min,
                                   int max,
                                   Label dflt,
                                   Label... labels)
  {
    // The lookup switch below shares this helper, so both switch kinds check targets and then
    // advance the offset in the same order.
    verifySwitchInsn(dflt, labels);

    boolean accepted = false;
    MethodConsumer consumer = null;
    if ((consumer = getMethodOrCodeConsumer()) == null) {
      for (int i = 0; i < consumers.length && !accepted; i++) {
        consumer = consumers[i];
        if (consumer != null) {
          accepted = consumer.consumeTableSwitchInsn(min, max, dflt, labels);
        }
      }
    }
    else
      accepted = consumer.consumeTableSwitchInsn(min, max, dflt, labels);

    if (!accepted)
      super.visitTableSwitchInsn(min, max, dflt, labels);
    else
      reentrantClassVisitor.markModified();
  }

  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels)
  {
    verifySwitchInsn(dflt, labels);

    boolean accepted = false;
    MethodConsumer consumer = null;
    if ((consumer = getMethodOrCodeConsumer()) == null) {
      for (int i = 0; i < consumers.length && !accepted; i++) {
        consumer = consumers[i];
        if (consumer != null) {
          accepted = consumer.consumeLookupSwitchInsn(dflt, keys, labels);
        }
      }
    }
    else
      accepted = consumer.consumeLookupSwitchInsn(dflt, keys, labels);

    if (!accepted)
      super.visitLookupSwitchInsn(dflt, keys, labels);
    else
      reentrantClassVisitor.markModified();
  }

  @Override
  public void visitMultiANewArrayInsn(String desc, int dims)
  {
    verifyOpcode();
    // The array descriptor, such as "[[Lvalvirel/X;", is screened through the same prefix rules as
    // other descriptors.
    verifyTypeAccess(desc);

    boolean accepted = false;
    MethodConsumer consumer = null;
    if ((consumer = getMethodOrCodeConsumer()) == null) {
      for (int i = 0; i < consumers.length && !accepted; i++) {
        consumer = consumers[i];
        if (consumer != null) {
          accepted = consumer.consumeMultiANewArrayInsn(desc, dims);
        }
      }
    }
    else
      accepted = consumer.consumeMultiANewArrayInsn(desc, dims);

    if (!accepted)
      super.visitMultiANewArrayInsn(desc, dims);
    else
      reentrantClassVisitor.markModified();
  }

  private void verifyTryCatchBlock(Label start,
                                   Label end,
                                   Label handler,
                                   String type)
  {
    classReader.verifyTryCatchBlock(start, end, handler, type);
    // A null type marks a handler that catches everything, so there is no name to screen.
    if (type != null)
      verifyTypeAccess(type);
  }

  @Override
  public void visitTryCatchBlock(Label start,
                                 Label end,
                                 Label handler,
                                 String type)
  {
    verifyTryCatchBlock(start, end, handler, type);

    boolean accepted = false;
    MethodConsumer consumer = null;
    if ((consumer = getMethodOrCodeConsumer()) == null) {
      for (int i = 0; i < consumers.length && !accepted; i++) {
        consumer = consumers[i];
        if (consumer != null) {
          accepted = consumer.consumeTryCatchBlock(start, end, handler, type);
        }
      }
    }
    else
      accepted = consumer.consumeTryCatchBlock(start, end, handler, type);

    if (!accepted)
      super.visitTryCatchBlock(start, end, handler, type);
    else
      reentrantClassVisitor.markModified();
  }

  private void verifyLocalVariable(String name, String desc) {
    classReader.verifyLocalVariable(name, desc);
  }

  @Override
  public void visitLocalVariable(String name,
                                 String desc,
                                 String signature,
                                 Label start,
                                 Label end,
                                 int index)
  {
    // The local variable is verified before the range check below, so even an entry that is then
    // dropped has already been checked.
    verifyLocalVariable(name, desc);
    try {
      // Label.getOffset throws IllegalStateException when the label has not been resolved to a
      // position; such an entry reaches neither the consumers nor the injector.
      start.getOffset();
      end.getOffset();
    }
    catch (IllegalStateException ignored) {
      // Drop local variables whose range labels were never resolved.
      return;
    }

    boolean accepted = false;
    MethodConsumer consumer = null;
    if ((consumer = getMethodOrCodeConsumer()) == null) {
      for (int i = 0; i < consumers.length && !accepted; i++) {
        consumer = consumers[i];
        if (consumer != null) {
          accepted = consumer.consumeLocalVariable(name, desc, signature, start, end, index);
        }
      }
    }
    else
      accepted = consumer.consumeLocalVariable(name, desc, signature, start, end, index);

    if (!accepted)
      super.visitLocalVariable(name, desc, signature, start, end, index);
    else
      reentrantClassVisitor.markModified();
  }

  @Override
  public void visitLineNumber(int line, Label start)
  {
    // Line numbers occupy no bytecode, so the offset stays unchanged.
    boolean accepted = false;
    MethodConsumer consumer = null;
    if ((consumer = getMethodOrCodeConsumer()) == null) {
      for (int i = 0; i < consumers.length && !accepted; i++) {
        consumer = consumers[i];
        if (consumer != null) {
          accepted = consumer.consumeLineNumber(line, start);
        }
      }
    }
    else
      accepted = consumer.consumeLineNumber(line, start);

    if (!accepted)
      super.visitLineNumber(line, start);
    else
      reentrantClassVisitor.markModified();
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals)
  {
    // The injector already received sizes in resetForNextMethod; these values reach it only when
    // no consumer accepts them.
    boolean accepted = false;
    MethodConsumer consumer = null;
    if ((consumer = getMethodOrCodeConsumer()) == null) {
      for (int i = 0; i < consumers.length && !accepted; i++) {
        consumer = consumers[i];
        if (consumer != null) {
          accepted = consumer.consumeMaxs(maxStack, maxLocals);
        }
      }
    }
    else
      accepted = consumer.consumeMaxs(maxStack, maxLocals);

    if (!accepted)
      super.visitMaxs(maxStack, maxLocals);
    else
      reentrantClassVisitor.markModified();
  }

  @Override
  public void visitEnd()
  {
    // Closes the code verification that visitCode opened, before any consumer is asked about the
    // end.
    classReader.endVerifyCode();

    boolean accepted = false;
    // Only a method claimer is asked directly; when just a code claimer exists, the end event is
    // offered to every consumer in order.
    if (methodConsumer == null) {
      for (int i = 0; i < consumers.length && !accepted; i++) {
        MethodConsumer consumer = consumers[i];
        if (consumer != null) {
          accepted = consumer.consumeEnd();
        }
      }
    }
    else
      accepted = methodConsumer.consumeEnd();

    if (!accepted)
      super.visitEnd();
    else
      reentrantClassVisitor.markModified();
  }
}
