/*
 * Looks up a constructor reflectively from a symbol made of a class name, `.<init>` and a method
 * descriptor, makes it accessible and calls it. The constructor is resolved once, when the object
 * is built. If it cannot be found the field stays null, `isSupported` reports false, and
 * `newInstance` fails through the self-test type. Exceptions thrown by the constructor itself are
 * rethrown unwrapped rather than as reflection wrappers.
 */
package valvirel.core.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.NSLRSupport;

public final class ConstructorAccess<V> extends TypeAccess {
	private final Constructor<V> constructor;

	/**
	 * The descriptor format is checked before lookup, so malformed symbols are reported when their
	 * self-test is enabled.
	 */
	public ConstructorAccess(BuiltInSelfTest bistType, Object clientContextClassLoader, String symbol) {
		super(bistType, clientContextClassLoader, symbol);
		DescriptorVerifier.testMethodDescriptor(bistType, symbol);
		this.constructor = getConstructor(classLoader, symbol);
	}

	public ConstructorAccess(Object clientContextClassLoader, String symbol) {
		this(BuiltInSelfTest.REFLECTION, clientContextClassLoader, symbol);
	}

	public ConstructorAccess(BuiltInSelfTest builtInSelfTest, String symbol) {
		// Uses the loader of the class that `getCallerClass` returns as the client loader.
		this(builtInSelfTest, getCallerClass().getClassLoader(), symbol);
	}

	public ConstructorAccess(String symbol) {
		this(BuiltInSelfTest.REFLECTION, symbol);
	}

	@SuppressWarnings("unchecked")
	private Constructor<V> getConstructor(ClassLoader maybeNslrClassLoader, String symbol) {
		Class<?> clazz = getClass(maybeNslrClassLoader, getClassNameFromSymbol(symbol));
		if (clazz == null) {
			return null;
		}
		if (!"<init>".equals(getMethodNameFromSymbol(symbol))) {
			bistType.fail("Invalid constructor symbol '" + symbol + "'");
		}
		String methodDescriptorFromSymbol = getMethodDescriptorFromSymbol(symbol);
		try {
			// Get all declared constructors, public or not.
			for (Constructor<?> declaredConstructor : clazz.getDeclaredConstructors()) {
				String constructorDescriptor = Type.getConstructorDescriptor(declaredConstructor);
				// For classes from the application loader, the descriptor is first passed through
				// `NSLRSupport.decodeDescriptor` with the client loader, so it can be compared
				// with the symbol's form.
				if (ClassLoaderSupport.isApplicationLoader(clazz.getClassLoader())) {
					constructorDescriptor = NSLRSupport.decodeDescriptor(maybeNslrClassLoader, constructorDescriptor);
				}
				if (constructorDescriptor.equals(methodDescriptorFromSymbol)) {
					declaredConstructor.setAccessible(true);
					return (Constructor<V>) declaredConstructor;
				}
			}
			return null;
		}
		catch (Exception e) {
			throw bistType.failWithThrow(e);
		}
	}

	public final Class<?> getDeclaringClass() {
		return getDeclaringClassExact(constructor);
	}

	Class<?> getDeclaringClassExact(Constructor<V> constructor) {
		return constructor != null ? constructor.getDeclaringClass() : null;
	}

	@Override
	public boolean isSupported() {
		return constructor != null;
	}

	public V newInstance(Object... params) {
		return newInstance0(params);
	}

	public V newInstanceOrNull(Object... params) {
		if (isSupported()) {
			return newInstance(params);
		}
		return null;
	}

	/**
	 * A constructor's own exception is unwrapped from InvocationTargetException, and a
	 * static-initializer failure from ExceptionInInitializerError, then both are rethrown as their
	 * original cause. Other reflection failures become UnsupportedOperationException.
	 */
	private V newInstance0(Object... params) {
		if (constructor == null) {
			failAccess(null, params);
		}
		try {
			return constructor.newInstance(params);
		}
		catch (InvocationTargetException e) {
			throw UnsafeUtils.throwException(e.getTargetException());
		}
		catch (Exception e) {
			throw failAccess(e, params);
		}
		catch (ExceptionInInitializerError e) {
			throw UnsafeUtils.throwException(e.getCause());
		}
	}

	/**
	 * Always throws. The return type exists only so callers can write `throw failAccess(...)`. The
	 * self-test is notified first, and only when it is enabled.
	 */
	private UnsupportedOperationException failAccess(Exception e, Object[] params) {
		if (bistType.isEnabled()) {
			bistType.fail(e, "Failure accessing constructor '" + constructor
					+ "' with param types '" + Arrays.toString(params) + "'");
		}
		throw new UnsupportedOperationException("The JVM does not support this operation; ConstructorAccess.");
	}

	/**
	 * Tries `qualifiedPackage` first and then each of the other packages in order, returning the
	 * first access that resolves. If none does, the last one tried is returned unsupported.
	 */
	public static <T> ConstructorAccess<T> getConstructorAccess(
			BuiltInSelfTest bistType, String simpleName, String qualifiedPackage, String... otherQualifiedPackages) {
		ConstructorAccess<T> constructorAccess = new ConstructorAccess<>(
				bistType, qualifiedPackage + "." + simpleName);
		if (constructorAccess.isSupported()) {
			return constructorAccess;
		}
		for (String pck : otherQualifiedPackages) {
			constructorAccess = new ConstructorAccess<>(bistType, pck + "." + simpleName);
			if (constructorAccess.isSupported()) {
				return constructorAccess;
			}
		}
		// Return the failed access for clients to query.
		return constructorAccess;
	}
}
