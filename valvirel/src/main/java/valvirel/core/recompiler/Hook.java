/*
 * Validates and holds the class, method and descriptor that identify a hook, storing the class in
 * slash-separated form and rejecting null method or descriptor names and classes outside two
 * allowed package prefixes. Static helpers test whether a descriptor or return type begins with a
 * tag: callers in the trampolines package expect an Object tag, all others the typed Tag class.
 * Subclasses judge descriptor compatibility, which is consulted only when the global recompiler
 * enables typed hook signatures.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import org.objectweb.asm.Type;

import valvirel.core.env.ProGuardNames;

/**
 * Base class of hooks, each identified by a hook class, method name and descriptor.
 * The hook class must belong to the Valvirel handle or trampolines package.
 */
@Inaccessible
public abstract class Hook {

	static final String VALVIREL_HANDLE_PACKAGE = ProGuardNames.VALVIREL_HANDLE_PACKAGE.replace('.', '/');
	static final String VALVIREL_TRAMPOLINES_PACKAGE = ProGuardNames.VALVIREL_CORE_TRAMPOLINES_PACKAGE.replace('.', '/');

	
	final static String TYPED_TAG = Tag.class.getName().replace('.', '/');
	final static String UNTYPED_TAG = java.lang.Object.class.getName().replace('.', '/');
	/**
	 * The trailing L means a prefix match also needs a second, object-typed parameter after the
	 * tag, so a descriptor whose tag is followed by a String matches but one followed by an int
	 * does not.
	 */
	final static String TYPED_TAG_DESC = "(L" + TYPED_TAG + ";L";
	final static String UNTYPED_TAG_DESC = "(L" + UNTYPED_TAG + ";L";
	
	final static String CLASS_ARG_DESC = "Ljava/lang/Class;";
	
	public static boolean hasTagDescriptor(String callerClass, String descriptor)  {
		if (callerClass.startsWith(VALVIREL_TRAMPOLINES_PACKAGE))
			return descriptor.startsWith(UNTYPED_TAG_DESC);
		else return descriptor.startsWith(TYPED_TAG_DESC);
	}

	public static boolean hasTagDescriptor(String callerClass, Type actionReturn) {
		String desc = actionReturn.getInternalName();
		if (callerClass.startsWith(VALVIREL_TRAMPOLINES_PACKAGE))
			return desc.startsWith(UNTYPED_TAG);
		else return desc.startsWith(TYPED_TAG);
	}
	
	
	private final String hookClass;
	private final String hookMethod;
	private final String hookDescriptor;
	
	private String dottedClassName;
	
	public Hook(String hookClass, String hookMethod, String hookDescriptor)  {
		// The class is checked against the allowed packages after its dots are replaced, so
		// dotted and slash-separated names are treated alike.
		if (hookMethod == null || hookDescriptor == null) throw RecompilerError.invalidState("incomplete name and/or descriptor");
	
		// A null hookClass throws NullPointerException here, since replace is called before any
		// check.
		if (!hookClass.replace('.', '/').startsWith(VALVIREL_HANDLE_PACKAGE) && !hookClass.replace('.', '/').startsWith(VALVIREL_TRAMPOLINES_PACKAGE))
			throw RecompilerError.invalidState("illegal hook class '" + hookClass + '.' + hookMethod + hookDescriptor + '\'');
		
		this.hookClass = hookClass.replace('.', '/');
		this.hookMethod = hookMethod;
		this.hookDescriptor = hookDescriptor;
	}
	
	public final String getHookClass() {return this.hookClass;}
	public String getHookMethod() {return this.hookMethod;}
	public String getHookDescriptor() {return this.hookDescriptor;}
	
	@Override
	public String toString()  {
		return getClass().getSimpleName() + '@' + getHookClass() + '.' + getHookMethod() + getHookDescriptor();
	}
	
	final public String getClassName()  {
		// Derived once from the final slash-form class and cached, so it cannot go stale.
		if (this.dottedClassName == null)
			this.dottedClassName = getHookClass().replace('/', '.');
		
		return this.dottedClassName;
	}
	
	// only checked when the recompiler uses typed hook signatures
	boolean isActionDescriptor(String descriptor) {
		// With typed signatures off, every descriptor is rejected without consulting the subclass.
		if (Recompiler.getRecompiler().useTypedHookSignatures()) return isCompatibleActionDescriptor(descriptor);
		
		return false;
	}
	
	protected abstract boolean isCompatibleActionDescriptor(String descriptor);
}
