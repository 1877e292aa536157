/*
 * Base for objects that resolve a class named by a symbol string through a chosen class loader.
 * Each instance keeps the self-test category used for its failures, the symbol, and a loader. The
 * loader comes either from the first caller outside the TypeAccess hierarchy or from a namespace
 * object. Subclasses decide support through isSupported, and assertSupported turns a false answer
 * into a failure. Classes are loaded without running static initializers, and on Java 9 or later
 * each class found is passed to ModuleSupport.addOpensForClass before it is returned.
 */
package valvirel.core.utils;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.ModuleSupport;
import valvirel.core.env.NSLRSupport;
import valvirel.core.recompiler.JREInfo;

public abstract class TypeAccess
{
	/**
	 * Computed once, when the class loads, from the host runtime; it decides whether getClass
	 * performs the module-opening step.
	 */
	private static final boolean JAVA9_PLUS = JREInfo.getHostInfo().isJava9Plus();

	protected final BuiltInSelfTest bistType;
	protected final String symbol;
	protected final ClassLoader classLoader;
	protected boolean initialized;

	protected TypeAccess(BuiltInSelfTest bistType, String symbol)
	{
		failIfNull(bistType);
		failIfNull(symbol);

		this.bistType = bistType;
		// The first stack frame whose class is not TypeAccess or a subclass supplies the loader,
		// so a subclass constructor calling this still gets its user's loader.
		this.classLoader = this.getCallerClassLoader();
		this.symbol = symbol;
	}

	protected TypeAccess(BuiltInSelfTest bistType, Object classLoader, String symbol)
	{
		failIfNull(bistType);
		failIfNull(symbol);

		this.bistType = bistType;
		this.classLoader = getClassLoaderForNamespace(classLoader);
		this.symbol = symbol;
	}

	public abstract boolean isSupported();
	
	public static ClassLoader getClassLoaderForNamespace(Object namespace)
	{
		// A null namespace stays null, which getClassImpl treats as the bootstrap loader, with a
		// retry on the ext or platform loader.
		if(namespace == null
		|| (namespace instanceof ClassLoader))
			return (ClassLoader) namespace;

		if(namespace instanceof ClassLoaderReference)
			return ClassLoaderSupport.asClassLoader((ClassLoaderReference) namespace);

		if(namespace instanceof Class)
			return ((Class) namespace).getClassLoader();
		
		// Any other object stands for its own class's loader, so an instance of a class the caller
		// defined resolves names through that class's loader.
		return namespace.getClass().getClassLoader();
	}
	
	public void assertSupported()
	{
		if(!this.isSupported())
			bistType.fail("Type access is not supported for '" + this.symbol + "'");
	}
	
	final void failIfNull(Object object)
	{
		// Failures are reported under REFLECTION rather than bistType, because the constructors
		// check bistType itself before assigning it.
		if(object == null)
			BuiltInSelfTest.REFLECTION.fail("Invalid 'null' argument(s) for " + this.getClass().getSimpleName());
	}
	
	final String getFieldNameFromSymbol(String symbol)
	{
		return DescriptorVerifier.getFieldName(symbol);
	}
	
	final String getMethodNameFromSymbol(String symbol)
	{
		return DescriptorVerifier.getMethodName(symbol);
	}

	final String getMethodDescriptorFromSymbol(String symbol)
	{
		return DescriptorVerifier.getMethodDescriptor(symbol);
	}
	
	final String getClassNameFromSymbol(String symbol)
	{
		return DescriptorVerifier.getClassName(symbol);
	}

	ClassLoader getCallerClassLoader()
	{
		return getCallerClass().getClassLoader();
	}

	final static Class getCallerClass()
	{
		// Walks up the call stack, skipping TypeAccess classes and subclasses,
		// and returns the first class outside of them.

		for(Class caller : ReflectionUtils.getCallerClasses())
		{
			if(TypeAccess.class.isAssignableFrom(caller))
				continue;

			return caller;
		}

		// Reached only if every frame belongs to TypeAccess or a subclass.
		throw BuiltInSelfTest.REFLECTION.failWithThrow("Unknown caller class");
	}

	protected final Class getClass(ClassLoader classLoader, String name)
	{
		Class clas = this.getClassImpl(classLoader, name);

		// Classes are opened only when they were actually found, and only on runtimes that have
		// modules.
		if(clas!=null && JAVA9_PLUS)
			ModuleSupport.addOpensForClass(clas);

		return clas;
	}

	private final Class getClassImpl(ClassLoader classLoader, String name)
	{
		failIfNull(name);

		// Internal names are accepted, e.g. java/lang/String becomes java.lang.String before the
		// loader-specific encoding.
		name = name.replace('/', '.');
		name = NSLRSupport.encodeName(classLoader, name);

		try
		{
			// Passing false loads the class without running its static initializers.
			return Class.forName(name, false, classLoader);
		}
		catch (ClassNotFoundException cnfe)
		{
			if(classLoader == null)
			{
				// Not found on the bootstrap loader: retry with the ext or platform loader.

				try
				{
					return Class.forName(name, false, ClassLoaderUtils.getExtOrPlatformLoader());
				}
				catch (ClassNotFoundException cnfe2)
				{}
			}
		}
		catch (Exception e)
		{
			throw BuiltInSelfTest.CLASSLOADING.failWithThrow(e);
		}

		// Returned only when the name was not found on any tried loader; getClass then skips the
		// module step and passes the null on.
		return null;
	}

	final Class swapIfPrimitiveType(Class type)
	{
		this.failIfNull(type);

		// Reference types, including wrappers and arrays, come back unchanged. void.class is
		// primitive but matches no branch below, so it is also returned as is.
		if(!type.isPrimitive())
			return type;

		// Map the primitive type to its wrapper type.

		if(type == boolean.class)
			type = Boolean.class;
		else if(type == byte.class)
			type = Byte.class;
		else if(type == short.class)
			type = Short.class;
		else if(type == char.class)
			type = Character.class;
		else if(type == float.class)
			type = Float.class;
		else if(type == int.class)
			type = Integer.class;
		else if(type == double.class)
			type = Double.class;
		else if (type == long.class)
			type = Long.class;

		return type;
	}

}
