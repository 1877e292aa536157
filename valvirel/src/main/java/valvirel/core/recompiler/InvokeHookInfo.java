/*
 * Keeps, for one target class, a thread-safe map from a method's name and descriptor to its invoke
 * hook. Registration checks that the hook's descriptor fits the target's and rejects a second hook
 * for the same member. Lookups read the map without locking and return a hook only when it accepts
 * the caller.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.Type;

/**
 * Invoke hooks registered for the methods of a target class.
 */
@Inaccessible
public class InvokeHookInfo extends HookInfo
{
	private ConcurrentHashMap<MemberInfo, InvokeHook> subHooks;

	public InvokeHookInfo(String targetClass)
	{
		super(targetClass);
	}

	private void checkCompatibleDescriptors(String targetDesc, Hook hook)
	{
		if(!(hook instanceof InvokeHook))
			throw RecompilerError.unsupportedOperation();

		String hdesc=hook.getHookDescriptor();

		Type[] targetParamTypes,hparamTypes;
		targetParamTypes=Type.getArgumentTypes(targetDesc);
		hparamTypes=Type.getArgumentTypes(hdesc);

		// An offset of 1 means the hook takes a leading reference for the receiver; e.g. target
		// (I)V with hook (Ljava/lang/Object;I)V gives 1, so target argument i is compared with
		// hook argument i+1.
		int hoffset=(hparamTypes.length-targetParamTypes.length);

		if(hoffset==1)
		{
			int sort=hparamTypes[0].getSort();
			if(sort!=Type.OBJECT && sort!=Type.ARRAY)
				throw RecompilerError.unsupportedOperation();
		}
		else if(hoffset!=0)
			throw RecompilerError.unsupportedOperation(targetDesc+", hook="+hook);

		for(int i=0;i<targetParamTypes.length;i++)
			checkCompatible(targetParamTypes[i],hparamTypes[i+hoffset]);

		checkCompatible(Type.getReturnType(hdesc),Type.getReturnType(targetDesc));
	}

	private void checkCompatible(Type target, Type hook)
	{
		int st=target.getSort();
		int sh=hook.getSort();

		if(st==sh)
			return;

		// A hook type of object sort accepts a target of object or array sort; any other pair must
		// match sort exactly, so int against long fails.
		if(sh==Type.OBJECT && (st==Type.OBJECT || st==Type.ARRAY))
			return;

		throw RecompilerError.unsupportedOperation("'"+target+"' vs '"+hook+"'");
	}

	private synchronized void addHook(ConcurrentHashMap<MemberInfo, InvokeHook> hooks, MemberInfo member, InvokeHook hook)
	{
		if(hooks.get(member)!=null)
			throw RecompilerError.invalidState("Existing hook for '"+targetClass+"."+member+"'");

		String targetDesc=member.getDescriptor();
		checkCompatibleDescriptors(targetDesc,hook);

		// Stores a clone rather than the passed key, since callers such as visitClass reuse one
		// MemberInfo across lookups.
		hooks.put(member.clone(),hook);
	}

	public void addInvokeHook(MemberInfo targetMember, InvokeHook hook)
	{
		// The map is created lazily under the lock so concurrent first registrations share one
		// map.
		synchronized(this)
		{
			if(subHooks==null)
				subHooks=new ConcurrentHashMap<>();
		}

		addHook(subHooks,targetMember,hook);
	}

	public InvokeHook onInvoke(MemberInfo member, String callerName)
	{
		if(subHooks!=null)
		{
			InvokeHook hook=subHooks.get(member);
			if(hook!=null && hook.acceptCaller(callerName))
				return hook;
		}
		return null;
	}

	@Override
	public String toString()
	{
		return "InvokeHookInfo"+subHooks;
	}
}
