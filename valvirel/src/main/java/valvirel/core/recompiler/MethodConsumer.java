package valvirel.core.recompiler;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.TypePath;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Base for visitors that look at one method at a time. Each consume method returns false unless a
 * subclass overrides it, and the per-instruction methods all route through consumeInstructions().
 */
public abstract class MethodConsumer extends Consumer
{
	// Injector
	protected MethodInjector mv;

	private ReentrantMethodVisitor reentrantMethodVisitor;

	// Created lazily for the current method
	private DataFlowTable dataFlowTable;

	// Method access flags
	protected int accessFlags;

	// Method name, descriptor
	protected String methodName;
	protected String methodDesc;

	protected MethodConsumer()
	{

	}

	protected MethodConsumer(final ReentrantClassVisitor cv)
	{
		super(cv);
	}

	final void setReentrantMethodVisitor(final ReentrantMethodVisitor newReentrantMethodVisitor)
	{
		reentrantMethodVisitor = newReentrantMethodVisitor;
	}

	protected final MethodInjector getInjector()
	{
		if(mv == null)
		{
			// Fails the self-test when no injector is set. The call after it runs in either case.
			BuiltInSelfTest.RECOMPILER.fail("Injector not set");
		}

		// Asking for the injector marks the class as modified, even if nothing is then written.
		cv.markModified();

		return mv;
	}

	protected DataFlowTable getDataFlowTable()
	{
		if(dataFlowTable == null)
		{
			dataFlowTable = new DataFlowTable();
		}
		// The table is cached for one method and read again when the current name or descriptor
		// differs from the one it holds.
		if(!methodName.equals(dataFlowTable.getMethodName()) || !methodDesc.equals(dataFlowTable.getMethodDesc()))
		{
			// getInjector() here also marks the class as modified.
			dataFlowTable.readMethod(getReentrantMethod(),
                                     getInjector(),
                                     accessFlags,
                                     methodName,
                                     methodDesc);
		}
		return dataFlowTable;
	}

	final void setInjector(final MethodInjector newInjector)
	{
		mv = newInjector;
	}

	/**
	 * Retrieves the reference to the current method.
	 */
	public ReentrantMethodVisitor getReentrantMethod()
	{
		return reentrantMethodVisitor;
	}

	/**
	 * Retrieves the index of the current method.
	 */
	public int getCurrentMethod()
	{
		return reentrantMethodVisitor.getCurrentMethod();
	}

	/**
	 * Retrieves the offset of the current instruction.
	 */
	public int getCurrentInstruction()
	{
		return reentrantMethodVisitor.getCurrentInstruction();
	}

	/**
	 * Retrieves the opcode of the current instruction.
	 */
	public int getCurrentOpcode()
	{
		ClassReaderVerifier _cr = getClassReader();
		// Turns the method and instruction offset into an index in the class bytes and reads the
		// opcode byte there.
		return _cr.readByte(_cr.getInstructionIndex(getCurrentMethod(), getCurrentInstruction()));
	}

	public abstract boolean visitClass(final ClassFileInfo classFileInfo);

	@Override
	public MethodConsumer visitClass(ReentrantClassVisitor cv)
	{
		return (MethodConsumer)super.visitClass(cv);
	}

	@Override
	public void visitClassEnd()
	{
		super.visitClassEnd();

		// Drops the injector and the cached table at the end of the class so that the next class
		// cannot reuse them.
		mv = null;
		dataFlowTable = null;
	}

	/**
	 * Consumes a method, i.e. a set of instructions.
	 */
	public boolean consumeMethod(int access, String name, String desc, String signature, String[] exceptions)
	{
		// Keeps the method identity used by getDataFlowTable() to decide whether the cache is
		// stale. Overrides must call this for the table to stay correct.
		methodName = name;
		methodDesc = desc;
		accessFlags = access;

		return false;
	}

	/**
	 * Consumes an abstract stream of instructions.
	 */
	public boolean consumeInstructions()
	{
		return false;
	}

	/**
	 * Consumes the default value of an annotation.
	 */
	public AnnotationVisitor consumeAnnotationDefault()
	{
		return null;
	}

	/**
	 * Consumes an annotation.
	 */
	public AnnotationVisitor consumeAnnotation(final String desc, final boolean visible)
	{
		return null;
	}

	/**
	 * Consumes a type annotation.
	 */
	public AnnotationVisitor consumeTypeAnnotation(final int typeRef, final TypePath typePath, final String desc, final boolean visible)
	{
		return null;
	}

	/**
	 * Consumes a parameter annotation.
	 */
	public AnnotationVisitor consumeParameterAnnotation(final int parameter, final String desc, final boolean visible)
	{
		return null;
	}

	/**
	 * Consumes a non-standard attribute.
	 */
	public boolean consumeAttribute(final Attribute attr)
	{
		return false;
	}

	/**
	 * Consumes the beginning of a code chunk.
	 */
	public boolean consumeCode()
	{
		return false;
	}

	/**
	 * Consumes a stack map frame.
	 */
	public boolean consumeFrame(final int type, final int nLocal, final Object[] local, final int nStack, final Object[] stack)
	{
		// Frames go through the shared instruction hook, so one override of consumeInstructions()
		// sees all of them.
		return consumeInstructions();
	}

	/**
	 * Consumes a zero operand instruction.
	 */
	public boolean consumeInsn(final int opcode)
	{
		return consumeInstructions();
	}

	/**
	 * Consumes an instruction with a single int operand.
	 */
	public boolean consumeIntInsn(final int opcode, final int operand)
	{
		return consumeInstructions();
	}

	/**
	 * Consumes a local variable instruction.
	 */
	public boolean consumeVarInsn(final int opcode, final int var)
	{
		return consumeInstructions();
	}

	/**
	 * Consumes a type instruction.
	 */
	public boolean consumeTypeInsn(final int opcode, final String type)
	{
		return consumeInstructions();
	}

	/**
	 * Consumes a field access instruction.
	 */
	public boolean consumeFieldInsn(final int opcode, final String owner, final String name, final String desc)
	{
		return consumeInstructions();
	}

	/**
	 * Consumes a method invocation instruction.
	 */
	public boolean consumeMethodInsn(final int opcode, final String owner, final String name, final String desc, final boolean itf)
	{
		return consumeInstructions();
	}

	/**
	 * Consumes an invoke dynamic instruction.
	 */
	public boolean consumeInvokeDynamicInsn(final String name, final String desc, final Handle bsm, final Object... bsmArgs)
	{
		return consumeInstructions();
	}

	/**
	 * Consumes a jump instruction.
	 */
	public boolean consumeJumpInsn(final int opcode, final Label label)
	{
		return consumeInstructions();
	}

	/**
	 * Consumes a label.
	 */
	public boolean consumeLabel(final Label label)
	{
		return consumeInstructions();
	}

	/**
	 * Consumes a LDC instruction.
	 */
	public boolean consumeLdcInsn(final Object cst)
	{
		return consumeInstructions();
	}

	/**
	 * Consumes an IINC instruction.
	 */
	public boolean consumeIincInsn(final int var, final int increment)
	{
		return consumeInstructions();
	}

	/**
	 * Consumes a TABLESWITCH instruction.
	 */
	public boolean consumeTableSwitchInsn(final int min, final int max, final Label dflt, final Label... labels)
	{
		return consumeInstructions();
	}

	/**
	 * Consumes a LOOKUPSWITCH instruction.
	 */
	public boolean consumeLookupSwitchInsn(final Label dflt, final int[] keys, final Label[] labels)
	{
		return consumeInstructions();
	}

	/**
	 * Consumes a multi-dimensional array allocation instruction.
	 */
	public boolean consumeMultiANewArrayInsn(final String desc, final int dims)
	{
		return consumeInstructions();
	}

	/**
	 * Consumes an exception handler block.
	 */
	public boolean consumeTryCatchBlock(final Label start, final Label end, final Label handler, final String type)
	{
		return consumeInstructions();
	}

	/**
	 * Consumes a local variable declaration.
	 */
	public boolean consumeLocalVariable(final String name, final String desc, final String signature, final Label start, final Label end, final int index)
	{
		return consumeInstructions();
	}

	/**
	 * Consumes a line number declaration.
	 */
	public boolean consumeLineNumber(final int line, final Label start)
	{
		return consumeInstructions();
	}

	/**
	 * Consumes the maximum stack size and the maximum number of local variables of the method.
	 */
	public boolean consumeMaxs(final int maxStack, final int maxLocals)
	{
		// Maxs and end are not passed to consumeInstructions().
		return false;
	}

	/**
	 * Consumes the end of a code chunk.
	 */
	public boolean consumeEnd()
	{
		return false;
	}
}
