/*
 * Keeps, for one target class, four tables of method hooks keyed by MemberInfo: whole-method
 * execute hooks, enter hooks, exit hooks and error hooks. Each add method first checks which other
 * kinds the member already has, then goes through addHook, which checks the hook's descriptor
 * against the method's and refuses a second hook of the same kind. The on* lookups and the two key
 * iterators read the tables back; a table stays null until its first hook is added.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.Type;

import valvirel.core.utils.CollectionsUtils;

/**
 * A container for the hooking information about ONE class and all its methods.
 * <p>The ordering of hooks in all the sets is irrelevant.
 * </p>
 */
/*
 * The HookInfo* classes specify all the information needed to hook the
 * methods, caller and invoke points of the program.
 */
@Inaccessible
public class MethodHookInfo
		extends HookInfo
{
	/**
	 * Shared empty result for enterHooks() and executeHooks().
	 */
	private static final Iterator<MemberInfo> EMPTY_ITERATOR = CollectionsUtils.emptyIterator();

	private static final String VOID_RETURN = ")V";

	/**
	 * Whole-method hooks; such a member may not also have exit or error hooks, nor an enter hook
	 * unless it is a constructor.
	 */
	private ConcurrentHashMap<MemberInfo, ReturnHook> methodHooks;
	private ConcurrentHashMap<MemberInfo, ActionHook> enterHooks;
	private ConcurrentHashMap<MemberInfo, ReturnHook> exitHooks;
	private ConcurrentHashMap<MemberInfo, ReturnHook> errorHooks;

	public MethodHookInfo(final String targetClass)
	{
		super(targetClass);
	}

	/**
	 * A hook's parameters must be a tag type accepted by Hook.hasTagDescriptor, then an object,
	 * then the method's parameters in order, plus for a ReturnHook an optional last parameter
	 * holding the method's result. For a method (IJ)Z, a ReturnHook (tag, Object, I, J)Z gives ll
	 * = 2 and (tag, Object, I, J, Z)Z gives ll = 3.
	 */
	private void checkCompatibleDescriptors(final String mdesc, final Hook h)
	{
		checkIsValidDescriptor(mdesc);
		final String hmdesc = h.getHookDescriptor();
		final Type[] types = Type.getArgumentTypes(mdesc);
		final Type[] htypes = Type.getArgumentTypes(hmdesc);

		final int ll = htypes.length - types.length;
		if (ll != 2 && ll != 3)
			throw RecompilerError.unsupportedOperation("Missing parameters in " + h.getHookClass() + "."
					+ h.getHookMethod() + h.getHookDescriptor());

		if (Hook.hasTagDescriptor(h.getHookClass(), htypes[0]) && htypes[1].getSort() == Type.OBJECT)
		{
			// ok : fall through
		}
		else
			throw RecompilerError.unsupportedOperation();

		// Method parameter i lines up with hook parameter i + 2; since the method's type is passed
		// first, a hook parameter of object type also accepts an array argument.
		for (int i = 0; i < types.length; i++)
		{
			checkCompatible(mdesc, types[i], htypes[i + 2]);
		}

		if (h instanceof ReturnHook)
		{
			final Type rtype = Type.getReturnType(mdesc);
			// The order flips here: the hook's return type comes first, so a method returning an
			// object type accepts a hook returning an object or array.
			checkCompatible(mdesc, Type.getReturnType(hmdesc), rtype);

			if (ll == 3)
			{
				if (rtype.getSort() != Type.VOID)
				{
					checkCompatible(mdesc, rtype, htypes[htypes.length - 1]);
				} else
					throw RecompilerError.unsupportedOperation();
			}

		} else if (ll == 2)
		{
			// A non-return hook must have exactly two extra parameters and be an ActionHook or
			// return void; with three it reaches the final else.
			if (h instanceof ActionHook || hmdesc.endsWith(VOID_RETURN))
			{
				// ok : fall through.
			}
			else
			{
				throw RecompilerError.unsupportedOperation();
			}
		}
		else
		{
			throw RecompilerError.unsupportedOperation(h.getHookMethod() + hmdesc + " is not compatible with " + mdesc);
		}

	}

	/**
	 * Checks only the shape: a '(' before the last ')', and a trailing ';' when the return type
	 * after any '[' is an object type; for '()[[Ljava/lang/String;' the loop stops on 'L'.
	 */
	private void checkIsValidDescriptor(String mdesc)
	{
		final int from = mdesc.indexOf('(');
		final int to = mdesc.lastIndexOf(')');
		if (to < from || from < 0)
			throw RecompilerError.unsupportedOperation("Invalid method descriptor '" + mdesc + "'");

		char x;
		int i = to;
		do
		{
			x = mdesc.charAt(++i);
		} while (x == '[');

		if (x == 'L' && mdesc.charAt(mdesc.length() - 1) != ';')
			throw RecompilerError.unsupportedOperation("Invalid return type in method descriptor '" + mdesc + "'");
	}

	/**
	 * Equal ASM sorts match; otherwise the second type must be an object type and the first an
	 * object or array, so int against long throws.
	 */
	private void checkCompatible(final String mdesc, final Type hookParamType, final Type methodParamType)
	{

		final int hsort = hookParamType.getSort();
		final int msort = methodParamType.getSort();

		if (hsort == msort)
		{
			// ok : fall through.
		} else if (msort == Type.OBJECT)
		{
			if (hsort != Type.OBJECT && hsort != Type.ARRAY)
				throw RecompilerError.unsupportedOperation("Type '" + hookParamType + "' is not compatible with '"
						+ methodParamType + "' for method '" + mdesc + "'");
		} else
			throw RecompilerError.unsupportedOperation("Type '" + hookParamType + "' is not compatible with '"
					+ methodParamType + "' for method '" + mdesc + "'");
	}

	/**
	 * Refuses a key already present and stores key.clone() as the map key rather than the caller's
	 * instance.
	 */
	private void addHook(ConcurrentHashMap hooks, final MemberInfo key, final Hook hook)
	{
		checkCompatibleDescriptors(key.getDescriptor(), hook);

		final Object old = hooks.get(key);
		if (old != null)
			throw RecompilerError.invalidState("Duplicate hook for '" + key + "'");
		hooks.put(key.clone(), hook);
	}

	public void addMethodHook(final MemberInfo key, final ReturnHook hook)
	{
		// The pc argument plays no part in these lookups, so -1 is passed.
		if (onExit(key, -1) == null && onError(key, -1) == null)
		{
			if (key.getName().equals("<init>") || onEnter(key, -1) == null)
			{
				// ok : fall through.
			} else
				throw RecompilerError.unsupportedOperation();
		} else
			throw RecompilerError.unsupportedOperation();

		if (hook.isOverride() && (key.getName().equals("<init>") || key.getName().equals("<clinit>")))
		{
			throw RecompilerError.unsupportedOperation("Cannot override method " + getTargetClass() + "." + key);
		}

		if (methodHooks == null)
			methodHooks = new ConcurrentHashMap<>(4, 0.9f, 1);

		addHook(methodHooks, key, hook);
	}

	public void addEnterHook(final MemberInfo key, final ActionHook hook)
	{
		if (key.getName().equals("<init>") || onExecute(key, -1) == null)
		{
			// ok : fall through.
		} else
			throw RecompilerError.unsupportedOperation();

		if (hook.isOverride() && (key.getName().equals("<init>") || key.getName().equals("<clinit>")))
		{
			throw RecompilerError.unsupportedOperation("Cannot override method " + getTargetClass() + "." + key);
		}

		if (enterHooks == null)
			enterHooks = new ConcurrentHashMap<>(4, 0.9f, 1);

		addHook(enterHooks, key, hook);
	}

	public void addExitHook(final MemberInfo key, final ReturnHook hook)
	{
		if (onExecute(key, -1) == null)
		{
			// ok : fall through.
		} else
			throw RecompilerError.unsupportedOperation();

		if (hook.isOverride() && (key.getName().equals("<init>") || key.getName().equals("<clinit>")))
		{
			throw RecompilerError.unsupportedOperation("Cannot override method " + getTargetClass() + "." + key);
		}

		if (exitHooks == null)
			exitHooks = new ConcurrentHashMap<>(4, 0.9f, 1);

		addHook(exitHooks, key, hook);
	}

	public void addErrorHook(final MemberInfo key, final ReturnHook hook)
	{
		if (onExecute(key, -1) == null)
		{
			// ok : fall through.
		} else
			throw RecompilerError.unsupportedOperation();

		if (hook.isOverride() && (key.getName().equals("<init>") || key.getName().equals("<clinit>")))
		{
			throw RecompilerError.unsupportedOperation("Cannot override method " + getTargetClass() + "." + key);
		}

		if (errorHooks == null)
			errorHooks = new ConcurrentHashMap<>(4, 0.9f, 1);

		addHook(errorHooks, key, hook);
	}

	/**
	 * Null both when the table was never created and when it has no hook for key.
	 */
	public ReturnHook onExecute(final MemberInfo key, final int pc)
	{
		return methodHooks != null ? methodHooks.get(key) : null;
	}

	public ActionHook onEnter(final MemberInfo key, final int pc)
	{
		return enterHooks != null ? enterHooks.get(key) : null;
	}

	public ReturnHook onExit(final MemberInfo key, final int pc)
	{
		return exitHooks != null ? exitHooks.get(key) : null;
	}

	public ReturnHook onError(final MemberInfo key, final int pc)
	{
		return errorHooks != null ? errorHooks.get(key) : null;
	}

	public Iterator<MemberInfo> enterHooks()
	{
		return enterHooks == null || enterHooks.size() == 0 ? EMPTY_ITERATOR : ((AbstractMap<MemberInfo, ActionHook>) enterHooks).keySet().iterator();
	}

	public Iterator<MemberInfo> executeHooks()
	{
		return methodHooks == null || methodHooks.size() == 0 ? EMPTY_ITERATOR : ((AbstractMap<MemberInfo, ReturnHook>) methodHooks).keySet().iterator();
	}

}
