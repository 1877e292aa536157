/*
 * Base for the instrumentation back end: one instance is installed, then its init runs. It holds
 * three registries of hook information (invoke, method and caller) keyed by target class name,
 * filled through synchronized set/add methods and read by getters that decode the name first. The
 * isTransformableClass overloads decide whether a class may be rewritten: the Class overload
 * excludes primitives, arrays, VM anonymous and accessor classes, reflection classes, unmodifiable
 * and runtime classes and flagged prefixes, while the name-based ones apply the tests that need
 * only a name. Subclasses supply class enumeration, bytecode access, consumers and recompilation.
 */
package valvirel.core.recompiler;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.env.Environment;
import valvirel.core.env.NSLRSupport;
import valvirel.core.utils.InstrumentationUtils;
import valvirel.core.utils.MethodAccess;

/**
 * Interfaces to the instrumentation facility.
 */
public abstract class Recompiler
{
	protected static final LogCategory LOG_CATEGORY = LogCategory.RECOMPILER;

	private static final String SUN_REFLECT_PACKAGE_DOT = "sun.reflect.";
	private static final String SUN_REFLECT_PACKAGE_SLASH = "sun/reflect/";
	private static final String JDK_REFLECT_PACKAGE_DOT = "jdk.internal.reflect.";
	private static final String JDK_REFLECT_PACKAGE_SLASH = "jdk/internal/reflect/";

	/**
	 * Lowercased prefixes from oceanic.SkipClassRecompilation, or null unless advanced debug
	 * options are unlocked and the list is non-blank.
	 */
	private static String[] CLASSES_OR_PACKAGES_TO_SKIP;

	static
	{
		final String exceptionList = Flag.getValue("oceanic.SkipClassRecompilation");
		if (Flag.getBoolean("oceanic.UnlockAdvancedDebugOptions") && exceptionList != null && exceptionList.trim().length() > 0)
		{
			// 'Com.Foo.,org.bar' becomes ['com.foo.', 'org.bar']; entries are not trimmed one by
			// one.
			CLASSES_OR_PACKAGES_TO_SKIP = exceptionList.trim().toLowerCase().split(",");
		}
		else
		{
			CLASSES_OR_PACKAGES_TO_SKIP = null;
		}
	}

	/**
	 * Retrieve the current Recompiler.
	 *
	 * @return the current Recompiler.
	 */
	public static Recompiler getRecompiler()
	{
		// With none installed the self-test failure is reported, then the field is returned as it
		// stands.
		if (theRecompiler == null)
			BuiltInSelfTest.RECOMPILER.fail("No recompiler");
		return theRecompiler;
	}

	private static Recompiler theRecompiler;

	public static void install(final Recompiler recompiler)
	{
		// theRecompiler is assigned before init runs, so init can already reach it through
		// getRecompiler.
		if (theRecompiler != null)
			throw new IllegalStateException("Recompiler already initialized");
		theRecompiler = recompiler;
		theRecompiler.init();
	}

	protected abstract void init();

	protected Recompiler(final Instrumentation inst)
	{
		this.instAPI = inst;

		// The registries exist before any subclass constructor body or init runs.
		invokeHooks = new ConcurrentHashMap<>();
		methodHooks = new ConcurrentHashMap<>();
		callerHooks = new ConcurrentHashMap<>();
	}

	/**
	 * Allocate a container for a Collection of java.lang.Class objects.
	 * The container is guaranteed to have reasonable search and add performances.
	 * When the recompiler self-test is enabled, the container has a reproducible
	 * iteration order (a LinkedHashSet).
	 *
	 * @param source a Collection with the items to copy into the new object.
	 * @return a new HashSet containing all elements in source.
	 */
	public static HashSet<Class> makeContainerForClasses(final Collection<? extends Class> source)
	{
		return BuiltInSelfTest.RECOMPILER.isEnabled() ? new LinkedHashSet<Class>(source) : new HashSet<Class>(source);
	}

	public static HashSet<Class> makeContainerForClasses(final int initialCapacity)
	{
		// LinkedHashSet extends HashSet, so both branches fit the declared type.
		return BuiltInSelfTest.RECOMPILER.isEnabled() ? new LinkedHashSet<Class>(initialCapacity) : new HashSet<Class>(initialCapacity);
	}

	// Hierarchy interfaces

	public abstract Class[] getAllLoadedClasses();

	public abstract ClassFileInfo getBytecodeForClass(final Class c);

	// Binary interfaces

	/**
	 * Creates a new {@link valvirel.core.recompiler.ClassWriterVisitor}.
	 *
	 * @return a new {@link valvirel.core.recompiler.ClassWriterVisitor}
	 */
	protected abstract ClassWriterVisitor makeClassWriter(ReentrantClassVisitor crv);

	protected abstract ClassConsumer[] getClassConsumers();

	protected abstract MethodConsumer[] getMethodConsumers();

	protected abstract FieldConsumer[] getFieldConsumers();

	// Hooking interfaces

	public abstract void reloadAll(final Set<Class> classes);

	public abstract Class recompileAndDefineClass(final ClassLoader loader, final String name, final ClassFileInfo archetype,
	                                              final boolean reloading)
			throws Exception;

	public abstract byte[] recompileClass(final ClassLoader loader, final String name, final Class reloading,
	                                      final ClassFileInfo info)
			throws Exception;

	public abstract boolean useTypedHookSignatures();

	public abstract boolean useInjectedMembers(final String className);

	/**
	 * Sets the method hook info of its target class, replacing any previous one.
	 *
	 * @param info contains the hooking information.
	 * @return the previous hooking information of the target class, or null.
	 */
	public synchronized MethodHookInfo setMethodHook(final MethodHookInfo info)
	{
		return methodHooks.put(info.getTargetClass(), info);
	}

	public synchronized void addMethodHook(final MethodHookInfo info)
	{
		// Unlike setMethodHook, refuses a second MethodHookInfo for the same class.
		final Object oldValue = methodHooks.putIfAbsent(info.getTargetClass(), info);
		if (oldValue != null)
			throw RecompilerError.invalidState();
	}

	/**
	 * Adds an invoke hook, registered under both the slashed and the dotted class name.
	 *
	 * @param info contains the hooking information.
	 */
	public synchronized void addInvokeHook(final InvokeHookInfo info)
	{
		final String key = info.getTargetClass();
		// Both spellings are registered so lookups work with either: 'a/b/C' goes in as 'a/b/C'
		// and 'a.b.C'. With no '/', altKey equals key and only one put happens.
		final String altKey = key.replace('/', '.');

		final Object oldValue = invokeHooks.putIfAbsent(key, info);
		final Object oldValue2 = key.equals(altKey) ? oldValue : invokeHooks.putIfAbsent(altKey, info);
		// Throws when the two names had different previous entries, such as only one being taken,
		// and then when any previous entry exists; putIfAbsent never replaced an existing entry.
		if (oldValue != oldValue2)
			throw RecompilerError.invalidState();
		if (oldValue != null)
			throw RecompilerError.invalidState();
	}

	/**
	 * Adds the caller hook info of its target class.
	 *
	 * @param info contains the hooking information.
	 */
	public synchronized void addCallerHook(final CallerHookInfo info)
	{
		final Object oldValue = callerHooks.putIfAbsent(info.getTargetClass(), info);
		if (oldValue != null)
			throw RecompilerError.invalidState();
	}

	protected final ConcurrentHashMap<String, InvokeHookInfo> invokeHooks;
	protected final ConcurrentHashMap<String, MethodHookInfo> methodHooks;
	protected final ConcurrentHashMap<String, CallerHookInfo> callerHooks;

	public CallerHookInfo getCallerHook(String className)
	{
		// Keys are compared after NSLRSupport.decodeName, so registered names must be in that
		// decoded form.
		className = NSLRSupport.decodeName(className);
		return callerHooks.get(className);
	}

	public MethodHookInfo getMethodHook(String className)
	{
		className = NSLRSupport.decodeName(className);
		return methodHooks.get(className);
	}

	public InvokeHookInfo getInvokeHook(String className)
	{
		className = NSLRSupport.decodeName(className);
		return invokeHooks.get(className);
	}

	public InvokeHookInfo getInvokeHook(final Class c)
	{
		// The key comes from NSLRSupport.getName, with no decoding step.
		final String className = NSLRSupport.getName(c);
		return invokeHooks.get(className);
	}

	protected final Instrumentation instAPI;

	public boolean isTransformableClass(final Class c)
	{
		// Structural checks come first; the instrumentation and environment checks follow.
		if (c.isPrimitive())
			return false;
		if (c.isArray())
			return false;

		if (isVMAnonymousClass(c))
			return false;

		if (isMagicAccessorClass(c))
			return false;

		// avoid recursive rewriting
		if (isReflectionClass(c.getName()))
			return false;

		if (!isModifiableClass(c))
			return false;

		// do not recompile the runtime's own classes
		if (Environment.getEnvironment().isObnonexClass(c))
			return false;

		if (shouldSkipClassRecompilation(c.getName()))
			return false;

		return true;
	}

	private static boolean shouldSkipClassRecompilation(String className)
	{
		// Prefix match on the trimmed, lowercased, dotted name: entry 'org.bar' skips
		// 'org/bar/Baz' and also 'org.barista.X'.
		if (className == null || CLASSES_OR_PACKAGES_TO_SKIP == null)
			return false;

		className = className.trim().replace('/', '.').toLowerCase();
		for (final String exclusion : CLASSES_OR_PACKAGES_TO_SKIP)
		{
			if (className.trim().startsWith(exclusion))
				return true;
		}
		return false;
	}

	/**
	 * For classes not yet defined: only name-based tests apply, plus the environment's
	 * loader-aware test.
	 */
	public boolean isTransformableClass(final ClassLoader loader, final String className)
	{
		if (isMagicAccessorClass(className))
			return false;
		if (isReflectionClass(className))
			return false;

		if (Environment.getEnvironment().isObnonexClass(loader, className))
			return false;
		return true;
	}

	protected boolean isTransformableClass(final ClassLoader loader, final ClassFileInfo info)
	{
		if (!isTransformableClass(loader, info.getName()))
			return false;
		// Also rejects a class whose direct superclass is an accessor class by name.
		if (isMagicAccessorClass(info.getSuperclass()))
			return false;
		return true;
	}

	private static MethodAccess isVMAnonymousClass;

	static
	{
		// Reflective handle to ReflectUtil.isVMAnonymousClass, used only when isSupported says it
		// is available.
		isVMAnonymousClass = new MethodAccess<>("sun/reflect/misc/ReflectUtil.isVMAnonymousClass(Ljava/lang/Class;)Z");
	}

	public boolean isVMAnonymousClass(final Class c)
	{
		if (isVMAnonymousClass.isSupported())
		{
			return isVMAnonymousClass.invokeBoolean(null, c);
		}
		// Fallback: VM anonymous class names carry a '/' followed by an id, which ordinary binary
		// class names do not contain.
		return c.getName().indexOf("/") > -1;
	}

	private static Class magicAccessorImpl;

	public boolean isMagicAccessorClass(final Class c)
	{
		// Resolved once: the sun.reflect name is looked up through the bootstrap loader without
		// initialization, then the jdk.internal.reflect name.
		if (magicAccessorImpl == null)
		{
			try
			{
				magicAccessorImpl = Class.forName("sun.reflect.MagicAccessorImpl", false, null);
			}
			catch (ClassNotFoundException e)
			{
				try
				{
					magicAccessorImpl = Class.forName("jdk.internal.reflect.MagicAccessorImpl");
				}
				catch (ClassNotFoundException e1)
				{
					BuiltInSelfTest.RECOMPILER.fail("sun.reflect.MagicAccessorImpl not found");
				}
			}
		}
		// True for MagicAccessorImpl itself and for every subclass.
		return magicAccessorImpl.isAssignableFrom(c);
	}

	protected boolean isMagicAccessorClass(final String c)
	{
		// Name test only: a class directly in sun.reflect or jdk.internal.reflect whose name ends
		// in AccessorImpl, such as 'sun.reflect.MagicAccessorImpl'; null gives false.
		if (c != null && (isSunReflectClass(c) || isJdkReflectClass(c)))
			return c.endsWith("AccessorImpl");
		return false;
	}

	private boolean isModifiableClass(final Class c)
	{
		return InstrumentationUtils.isModifiableClass(instAPI, c);
	}

	/**
	 * @param className name of the class, in dotted or slashed form
	 * @return true for classes of java.lang.reflect and of the top level sun/jdk internal reflection packages
	 */
	protected boolean isReflectionClass(final String className)
	{
		// java.lang.reflect matches with any subpackage, while the sun and jdk packages match only
		// classes placed directly in them.
		if (className.startsWith("java.lang.reflect.") || className.startsWith("java/lang/reflect/"))
			return true;
		if (isSunReflectClass(className))
			return true;

		if (isJdkReflectClass(className))
			return true;

		return false;
	}

	protected boolean isSunReflectClass(final String className)
	{
		if (className.startsWith(SUN_REFLECT_PACKAGE_DOT))
		{
			// No further '.' may follow the prefix: 'sun.reflect.Reflection' is true,
			// 'sun.reflect.misc.ReflectUtil' false.
			return className.indexOf('.', SUN_REFLECT_PACKAGE_DOT.length()) < 0;
		}
		if (className.startsWith(SUN_REFLECT_PACKAGE_SLASH))
		{
			return className.indexOf('/', SUN_REFLECT_PACKAGE_SLASH.length()) < 0;
		}
		return false;
	}

	protected boolean isJdkReflectClass(final String className)
	{
		// Same rule as isSunReflectClass, for jdk.internal.reflect in either spelling.
		if (className.startsWith(JDK_REFLECT_PACKAGE_DOT))
		{
			return className.indexOf('.', JDK_REFLECT_PACKAGE_DOT.length()) < 0;
		}
		if (className.startsWith(JDK_REFLECT_PACKAGE_SLASH))
		{
			return className.indexOf('/', JDK_REFLECT_PACKAGE_SLASH.length()) < 0;
		}
		return false;
	}

	public abstract boolean isInjectedField(final Field field);

	public abstract boolean isInjectedMethod(final Method method);

	public abstract int getModifiers(final Method method);
}
