package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.trampolines.BootstrapTrampoline;

/**
 * Reroutes method invocations to the registered invoke hooks.
 */
@Inaccessible
public class InvokeHookConsumer extends MethodConsumer
{
	private static final String LAMBDAMETAFACTORY_OWNER = "java/lang/invoke/LambdaMetafactory";
	private static final String METAFACTORY_NAME = "metafactory";
	private static final String METAFACTORY_DESC = "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;";

	private static final String VALVIREL_OWNER = "valvirel/";

	private InvokeHookConsumer(ReentrantClassVisitor visitor, InvokeHookInfo rootHook)
	{
		super(visitor);
	}

	/**
	 * Returns true if any method reference in the constant pool of the class has an applicable invoke hook.
	 */
	@Override
	public boolean visitClass(ClassFileInfo classInfo)
	{
		// One MemberInfo is reused for every constant pool entry to avoid allocating per entry;
		// constant pool indexes start at 1.
		MemberInfo idx=null; // reuse the same object
		for(int i=1,count=classInfo.getConstantPoolCount();i<count;i++)
		{
			String methodOwner=classInfo.getMethodrefClass(i);
			if(methodOwner==null)
				continue;

			InvokeHookInfo classInvokeHook=getRecompiler().getInvokeHook(methodOwner);
			if(classInvokeHook==null)
				continue;

			String methodName=classInfo.getMethodrefName(i);
			String methodDesc=classInfo.getMethodrefDescriptor(i);

			if(idx==null)
				idx=new MemberInfo();

			// The first accepted hook is enough to decide the class needs rewriting.
			InvokeHook invokeHook=classInvokeHook.onInvoke(idx.set(methodName,methodDesc),classInfo.getName());
			if(invokeHook!=null)
				return true;
		}
		return false;
	}

	@Override
	public boolean consumeInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs)
	{
		boolean instrument=false;

		Handle hookBsm=injectHandleHook(bsm);
		// A changed identity means a hook was found; the bootstrap handle itself is rerouted to
		// the static hook.
		if(bsm!=hookBsm)
		{
			bsm=hookBsm;
			instrument=true;
		}

		for(int i=0;bsmArgs!=null && i<bsmArgs.length;i++)
		{
			Object arg=bsmArgs[i];
			if(arg instanceof Handle)
			{
				Handle handle=(Handle)arg;
				Handle hookHandle=injectHandleHook(handle);
				if(handle!=hookHandle)
				{
					bsmArgs[i]=hookHandle;
					instrument=true;

					if(needsTrappedDesc(bsm,i,handle,hookHandle))
						desc=createTrappedDesc(desc,hookHandle.getDesc());
				}
			}
		}

		if(!instrument)
			return false;

		getInjector().visitInvokeDynamicInsn(name,desc,bsm,bsmArgs);
		return true;
	}

	// a lambda implementation method outside this package replaced by a static hook inside it
	// requires the call site descriptor to take the hook's argument types
	private static boolean needsTrappedDesc(Handle invokedynamicBsm, int bsmIndex, Handle originalBsmArg, Handle bsmArg)
	{
		// Index 1 of a metafactory call is the implementation method handle; only a handle that
		// moves from a non-valvirel owner to a static valvirel hook changes the captured
		// argument types.
		if(isForMetafactory(invokedynamicBsm) && bsmIndex==1 && bsmArg.getTag()==Opcodes.H_INVOKESTATIC &&
			!originalBsmArg.getOwner().startsWith(VALVIREL_OWNER) &&
			bsmArg.getOwner().startsWith(VALVIREL_OWNER))
			return true;
		return false;
	}

	private static String createTrappedDesc(String trappedDesc, String hookDesc)
	{
		int trappedArgsEnd=trappedDesc.indexOf(')');
		if(trappedArgsEnd<0)
			BuiltInSelfTest.RECOMPILER.failIfEnabled("invalid desc");

		// If the hook's parameter list already begins with the call site's argument text, the
		// descriptor is kept unchanged.
		if(hookDesc.regionMatches(0,trappedDesc,0,trappedArgsEnd))
			return trappedDesc;

		// take the leading argument types from the hook
		int trappedArgsCount=Type.getMethodType(trappedDesc).getArgumentTypes().length;
		Type[] hookArgs=Type.getMethodType(hookDesc).getArgumentTypes();

		StringBuilder sb=new StringBuilder(trappedDesc.length()*2);
		sb.append('(');

		// The loop copies trappedArgsCount hook argument types, one per call site argument type,
		// so this relies on hookArgs having enough entries.
		for(int i=0;i<trappedArgsCount;i++)
			sb.append(hookArgs[i].getDescriptor());
		sb.append(trappedDesc,trappedArgsEnd,trappedDesc.length());
		return sb.toString();
	}

	private static boolean isForMetafactory(Handle h)
	{
		if(h==null)
			return false;
		return h.getOwner().equals(LAMBDAMETAFACTORY_OWNER) && h.getName().equals(METAFACTORY_NAME) &&
			h.getDesc().equals(METAFACTORY_DESC);
	}

	private Handle injectHandleHook(Handle bsm)
	{
		if(bsm==null)
			return null;

		InvokeHookInfo classInvokeHook=getRecompiler().getInvokeHook(bsm.getOwner());
		if(classInvokeHook==null)
			return bsm;

		InvokeHook invokeHook=classInvokeHook.onInvoke(toMemberInfo(bsm.getName(),bsm.getDesc()),getClassName());
		if(invokeHook==null)
			return bsm;

		return new Handle(Opcodes.H_INVOKESTATIC,invokeHook.getHookClass(),invokeHook.getHookMethod(),
			invokeHook.getHookDescriptor(),false);
	}

	@Override
	public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface)
	{
		if(opcode==Opcodes.INVOKEDYNAMIC)
			return false; // handled in consumeInvokeDynamicInsn

		// Constructor calls are never hooked, since the object is not yet initialized and no
		// static call can replace one.
		if(opcode==Opcodes.INVOKESPECIAL && name.equals("<init>"))
			return false;

		// A call to the method being rewritten is left as is, so a hook body does not reroute its
		// own recursive call.
		if(getClassName().equals(owner) && methodName.equals(name) && methodDesc.equals(desc))
			return false;

		InvokeHookInfo classInvokeHook=getRecompiler().getInvokeHook(owner);
		if(classInvokeHook==null)
			return false;
		// The target class itself keeps its direct calls and is never redirected into its own
		// hooks.
		String t=classInvokeHook.getTargetClass();
		if(t.equals(getClassName()))
			return false;

		InvokeHook invokeHook=classInvokeHook.onInvoke(toMemberInfo(name,desc),getClassName());
		if(invokeHook==null)
			return false;

		switch(opcode)
		{
			case Opcodes.INVOKESPECIAL:
				return injectInvokeSpecialHook(owner,name,desc,invokeHook);
			case Opcodes.INVOKEVIRTUAL:
				return injectInvokeVirtualHook(owner,name,desc,invokeHook);
			case Opcodes.INVOKESTATIC:
				return injectInvokeStaticHook(owner,name,desc,invokeHook);
			case Opcodes.INVOKEINTERFACE:
				return injectInvokeInterfaceHook(owner,name,desc,invokeHook);
		}
		// Any other opcode reaching this point breaks the expectation that only the four invoke
		// kinds arrive here.
		throw RecompilerError.invalidState();
	}

	private boolean injectInvokeStaticHook(String owner, String name, String desc, InvokeHook invokeHook)
	{
		// ..., args..
		injectHookAndCast(invokeHook,desc);
		return true;
	}

	private boolean injectInvokeInterfaceHook(String owner, String name, String desc, InvokeHook invokeHook)
	{
		return injectInvokeVirtualHook(owner,name,desc,invokeHook);
	}

	// the instance call is replaced by a static hook call taking the object reference as first argument
	private boolean injectInvokeVirtualHook(String owner, String name, String desc, InvokeHook invokeHook)
	{
		// ..., objref, args...

		loadThisRef(desc); // ..., objref, args..., objref
		// The null check pops the duplicated objref, so a null receiver fails here as the original
		// instance call would, before the hook runs.
		injectNullCheck(); // ..., objref, args...
		injectHookAndCast(invokeHook,desc); // ..., result
		return true;
	}

	private void injectNullCheck()
	{
		getInjector().visitMethodInsn(Opcodes.INVOKESTATIC,BootstrapTrampoline.class.getName().replace('.','/'),
			"nullCheck","(Ljava/lang/Object;)V",false);
	}

	private boolean injectInvokeSpecialHook(String owner, String name, String desc, InvokeHook invokeHook)
	{
		// ..., objref, args...

		getInjector().allocTempStack(2);

		loadThisRef(desc); // ..., objref, args..., objref

		// explicit null check on the object reference
		getInjector().visitInsn(Opcodes.DUP);
		injectNullCheck();

		// Only an instance of the current class keeps the original invokespecial; any other
		// receiver goes through the hook.
		getInjector().visitTypeInsn(Opcodes.INSTANCEOF,getClassName());
		Label thenLbl=new Label();
		getInjector().visitJumpInsn(Opcodes.IFEQ,thenLbl);

		// The frame saved before the branch is replayed at both the else label and the merge label
		// so both paths declare matching stack maps.
		getInjector().saveFrame();

		// instance of the current class: keep the original invokespecial
		getInjector().visitMethodInsn(Opcodes.INVOKESPECIAL,owner,name,desc,false);
		Label endLbl=new Label();
		getInjector().visitJumpInsn(Opcodes.GOTO,endLbl);

		getInjector().visitSavedFrame(thenLbl);

		//----------------- THEN

		injectHookAndCast(invokeHook,desc);

		//------------------ MERGE

		getInjector().saveFrame();

		getInjector().visitSavedFrame(endLbl);
		return true;
	}

	private void loadThisRef(String desc)
	{
		// ..., objref, args... -> ..., objref, args..., objref

		Type[] args=Type.getArgumentTypes(desc);
		// With no arguments the object reference is already on top, so one DUP is enough.
		if(args.length==0)
		{
			getInjector().allocTempStack(1);
			getInjector().visitInsn(Opcodes.DUP);
			return;
		}

		if(args.length==1)
		{
			// A single one-slot argument can be handled without locals: DUP2 copies objref and
			// arg, POP drops the copied arg, leaving objref on top.
			int stype=args[0].getSort();
			if(stype!=Type.LONG && stype!=Type.DOUBLE)
			{
				getInjector().allocTempStack(2);
				getInjector().visitInsn(Opcodes.DUP2);
				getInjector().visitInsn(Opcodes.POP);
				return;
			}
		}

		// more generic implementation
		//----------------------------------------------

		int argStackSize=Type.getArgumentsAndReturnSizes(desc)>>2;
		// Temporaries hold every argument slot plus one slot for the object reference; args are
		// popped last-first, so the first argument ends up at the highest offset.
		int tempStartPos=getInjector().allocTempVariables(argStackSize+1);
		int ofs=tempStartPos;

		for(int i=args.length-1;i>=0;i--)
		{
			Type argType=args[i];
			int argOpcode=argType.getOpcode(Opcodes.ISTORE);
			getInjector().injectVarInsn(argOpcode,ofs);
			ofs+=argType.getSize();
		}

		// ..., objref

		int thisrefPos=ofs;
		getInjector().visitInsn(Opcodes.DUP); // ..., objref, objref
		getInjector().injectVarInsn(Opcodes.ASTORE,thisrefPos); // ..., objref

		// Reload walks offsets downward from just below the saved objref, stepping one extra slot
		// before a two-slot long or double so the load hits its lower slot.
		int argOfs=thisrefPos-1;
		for(Type argType : args)
		{
			if(argType.getSize()==2)
				argOfs--;

			int argOpcode=argType.getOpcode(Opcodes.ILOAD);
			getInjector().injectVarInsn(argOpcode,argOfs);
			argOfs--;
		}

		getInjector().allocTempStack(1);
		getInjector().injectVarInsn(Opcodes.ALOAD,thisrefPos);
	}

	/**
	 * @param desc the descriptor of the trapped member
	 */
	private void injectHookAndCast(InvokeHook invokeHook, String desc)
	{
		String hdesc=invokeHook.getHookDescriptor();

		// invoke the hook
		getInjector().visitMethodInsn(Opcodes.INVOKESTATIC,invokeHook.getHookClass(),invokeHook.getHookMethod(),hdesc,false);

		// check if the return types have the same descriptor

		int h0=hdesc.lastIndexOf(')')+1;
		int t0=desc.lastIndexOf(')')+1;

		// Identical return descriptors need no cast.
		if(desc.regionMatches(t0,hdesc,h0,hdesc.length()-h0))
			return;

		// check reference type casting

		int hsort=Type.getReturnType(hdesc).getSort();
		int tsort=Type.getReturnType(desc).getSort();

		// A hook returning a wider reference type is narrowed with CHECKCAST; an object descriptor
		// drops its leading 'L' and trailing ';' while an array descriptor is cast as is.
		if((tsort==Type.OBJECT && hsort==Type.OBJECT) || (tsort==Type.ARRAY && hsort==Type.ARRAY) ||
			(tsort==Type.ARRAY && hsort==Type.OBJECT))
		{
			int len=desc.length();
			if(desc.charAt(t0)=='L')
			{
				t0++;
				len--;
			}
			getInjector().visitTypeInsn(Opcodes.CHECKCAST,desc.substring(t0,len));
			return;
		}

		throw RecompilerError.invalidState("target desc is '"+desc+"' but hook desc is '"+hdesc+"', targetSort is '"+
			tsort+"', hookSort is '"+hsort+"'");
	}
}
