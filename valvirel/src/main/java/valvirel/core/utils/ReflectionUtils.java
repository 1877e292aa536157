/*
 * Wraps Java reflection for the runtime: stack inspection through a SecurityManager subclass,
 * lookups of fields, methods and constructors that are made accessible, and method invocation with
 * typed unboxing. The stack helpers build on getCallerClasses, which trims and pads the class
 * context. getDeclaringField(String, ...) in turn uses getCallerClassOf to pick a class loader.
 * The invoke family funnels through invoke and isMethodAndTargetCompatible; variants taking a
 * default go through invokeObject, so an incompatible call yields the default instead of a report.
 * Failures are reported through BuiltInSelfTest categories, and the modifier masks are exposed
 * through plain getters.
 */
package valvirel.core.utils;

import drlvm.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Utility methods for reflection handling.
 *
 */
@Inaccessible
public final class ReflectionUtils 
{
	/**
	 * Shared constant arrays for zero-argument lookups and calls; arrays are mutable, so a write
	 * into one is seen by every user.
	 */
	public static final Class<?>[] NO_ARGUMENT_TYPES = new Class<?>[] {};
	public static final Object[] EMPTY_ARGS = new Object[] {};
	/**
	 * One-element array holding null, for invoking a method that has a single reference parameter
	 * with null as its argument.
	 */
	public static final Object[] NULL_ARGS = new Object[] {null};

	private static final int CLASS_MODIFIERS = Modifier.PUBLIC | Modifier.PROTECTED | Modifier.PRIVATE | Modifier.STATIC | Modifier.FINAL | Modifier.ABSTRACT | Modifier.STRICT;
	/**
	 * The class mask without FINAL; for example, a mask of PUBLIC|ABSTRACT|FINAL intersected with
	 * it keeps PUBLIC|ABSTRACT.
	 */
	private static final int INTERFACE_MODIFIERS = CLASS_MODIFIERS & ~Modifier.FINAL;
	private static final int CONSTRUCTOR_MODIFIERS = Modifier.PRIVATE | Modifier.PROTECTED | Modifier.PUBLIC;
	private static final int METHOD_MODIFIERS = Modifier.PUBLIC | Modifier.PROTECTED | Modifier.PRIVATE | Modifier.SYNCHRONIZED | Modifier.FINAL | Modifier.STATIC | Modifier.NATIVE | Modifier.ABSTRACT | Modifier.STRICT;
	private static final int FIELD_MODIFIERS = Modifier.PUBLIC | Modifier.PROTECTED | Modifier.PRIVATE | Modifier.VOLATILE | Modifier.TRANSIENT | Modifier.FINAL | Modifier.STATIC;
	private static final int PARAMETER_MODIFIERS = Modifier.FINAL;

	/**
	 * Retrieves current method call stack as reflected Classes
	 * @return calling methods information as an array of Classes
	 */
	public static Class<?>[] getCallerClasses()
	{
		// Entry order follows SecurityManager.getClassContext, most recent frame first.
		Class<?>[] callClasses = ClassContextCaller.INSTANCE.getClassContext();
		if(callClasses != null) {
			// Number of entries left after dropping the first CALLER_CLASS_INDEX ones.
			int callDepth = callClasses.length - CALLER_CLASS_INDEX;
			if (callDepth <= 0) {
			    BuiltInSelfTest.REFLECTION.fail("Invalid caller class index");
			}
			// Worked example: a context of 5 entries gives callDepth 3. Entries 2..4 move to 0..2
			// and slots 3..4 become Void.class, so the array keeps its length and Void.class marks
			// padding rather than a real entry.
			System.arraycopy(callClasses, CALLER_CLASS_INDEX, callClasses, 0, callDepth);
			Arrays.fill(callClasses, callDepth, callClasses.length, Void.class);
		}
		return callClasses;
	}

	/**
	 * Retrieves the class designated by index on the current method call stack
	 * @param index code index
	 * @return code class if found, null otherwise
	 */
	public static Class<?> getCallerClass(int index)
	{
		Class<?>[] callerClasses = getCallerClasses();
		// The index is shifted by one, so index 0 reads entry 1 of the trimmed array. Out-of-range
		// indices and Void.class padding both give null.
		index++;
		if( callerClasses!=null && index<callerClasses.length && callerClasses[index]!=Void.class )
			return callerClasses[index];
		return null;
	}

	/**
	 * Special SecurityManager extension whose sole goal is to access the protected {@link SecurityManager#getClassContext()} method.
	 *
	 */
	static final class ClassContextCaller extends SecurityManager {
		/**
		 * Created once and reused for every stack query.
		 */
		static final ClassContextCaller INSTANCE = new ClassContextCaller();
		/**
		 * Redeclaring the protected method in this package lets ReflectionUtils call it, which it
		 * could not do with the inherited java.lang version.
		 */
		protected Class[] getClassContext() {
			return super.getClassContext();
		}
	}

	/**
	 * Count of leading class-context entries that getCallerClasses removes.
	 */
	private static final int CALLER_CLASS_INDEX = 2;

	/**
	 * Returns the class that preceded a given class on the current stack.
	 *
	 * @param target a given class
	 * @return The predecessor class or null if the class is not found in {@link ClassContextCaller#getClassContext()}.
	 */
	@SuppressWarnings("unchecked")
	public static Class getCallerClassOf(Class target) {
		Class[] classContext = getCallerClasses();
		// found switches on at the first occurrence of target and stays on, so a run of
		// consecutive target entries is skipped and the first different class after it is
		// returned. The result is null when target never appears.
		boolean found = false;
		if (classContext != null) {
			for (Class cls : classContext) {
				if (cls == target) {
					found = true;
				}
				else if (found) {
					return cls;
				}
			}
		}
		return null;
	}

	/**
	 * Reports through failIfEnabled, then always throws; the declared return type lets callers
	 * write throw failed(...) so the compiler sees that path end.
	 */
	private static UnsupportedOperationException failed(String message) {
	    BuiltInSelfTest.REFLECTION.failIfEnabled(message);
	    throw new UnsupportedOperationException(message);
	}

	public static Field getDeclaringFieldOrFail(String fullclassname, String fieldname) {

	    Field field = getDeclaringField(fullclassname, fieldname);

	    if (field != null) {
	        return field;
	    }

	    throw failed("Invalid field '" + fieldname + "' in class '" + fullclassname + "'");
	}

	public static Field getDeclaringField(String fullclassname, String fieldname) {

		// The loader comes from the first class on the stack after ReflectionUtils; with no such
		// class it is null, which Class.forName treats as the bootstrap loader.
		Class<?> bistCallerClass = getCallerClassOf(ReflectionUtils.class);
		ClassLoader bistCallerClassLoader = bistCallerClass == null ? null : bistCallerClass.getClassLoader();

		try {
			// Slashes become dots so that internal names such as java/lang/String are accepted;
			// false loads the class without initializing it.
			Class<?> classInstance = Class.forName(fullclassname.replace('/', '.'), false, bistCallerClassLoader);
			return getDeclaringField(classInstance, fieldname);
		}
		catch (ClassNotFoundException e) {
			// An unknown class gives null rather than a report; only getDeclaringFieldOrFail turns
			// that into a failure.
			return null;
		}
	}

	public static Field getDeclaringFieldOrFail(Class<?> clazz, String fieldname) {

		Field field = getDeclaringField(clazz, fieldname);

		if (field != null) {
			return field;
		}

		throw failed("Invalid field '" + fieldname + "' in class '" + clazz + "'");
	}

	public static Field getDeclaringField(Class<?> clazz, String fieldname) {

		Class<?> currentClass = clazz;
		// Walks up the superclass chain, so a field in a subclass shadows one of the same name
		// further up. Fields declared only in interfaces are not reached, and null comes back once
		// getSuperclass returns null past Object.
		while (currentClass != null) {
			try {
				Field field = currentClass.getDeclaredField(fieldname);
				// The field is made accessible before it is returned, so private fields can be
				// read and written directly.
				field.setAccessible(true);
				return field;
			}
			catch (NoSuchFieldException e) {
				currentClass = currentClass.getSuperclass();
			}
		}

		return null;
	}

	public static Method getDeclaredMethodUnsafe(Class<?> clazz, String name, Class<?>[] parameterTypes) throws NoSuchMethodException {

		Method method = clazz.getDeclaredMethod(name, parameterTypes);
		method.setAccessible(true);
		return method;
	}

	public static Field getDeclaredFieldUnsafe(Class<?> clazz, String name) throws NoSuchFieldException {

		Field field = clazz.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	public static Constructor<?> getDeclaredConstructorUnsafe(Class<?> clazz, Class<?>[] parameterTypes) throws NoSuchMethodException {

		Constructor<?> constructor = clazz.getDeclaredConstructor(parameterTypes);
		try {
			// Unlike the other single lookups, a SecurityException from setAccessible is swallowed
			// here, and the constructor is returned without being made accessible.
			constructor.setAccessible(true);
		}
		catch(SecurityException ignored) {
		    // ignored
		}
		return constructor;
	}

	public static Method getMethodUnsafe(Class<?> clazz, String name, Class<?>[] parameters) throws  NoSuchMethodException{

		// getMethod finds only public methods, inherited ones included, whereas
		// getDeclaredMethodUnsafe finds any access level but only in clazz itself.
		Method method = clazz.getMethod(name, parameters);
		method.setAccessible(true);
		return method;
	}

	public static Constructor<?> getConstructorUnsafe( Class<?> clazz, Class<?>[] parameters) throws NoSuchMethodException{

		Constructor<?> constructor = clazz.getConstructor(parameters);
		constructor.setAccessible(true);
		return constructor;
	}

	public static Method[] getDeclaredMethodsUnsafe(Class<?> clazz) {

		// The array lookups return members as reflection provides them, without calling
		// setAccessible.
		Method[] methods = clazz.getDeclaredMethods();
		return methods;
	}

	public static Field[] getDeclaredFieldsUnsafe(Class<?> clazz) {

		Field[] fields = clazz.getDeclaredFields();
		return fields;
	}

	public static Constructor<?>[] getDeclaredConstructorsUnsafe(Class<?> clazz) {

		return clazz.getDeclaredConstructors();
	}

	public static Method[] getMethodsUnsafe(Class<?> clazz) {

		return clazz.getMethods();
	}

	public static boolean isDefaultMethod(Method method) {

		// Masking with ABSTRACT|STATIC|PUBLIC and requiring exactly PUBLIC selects public instance
		// methods that have a body. An abstract interface method has PUBLIC|ABSTRACT, which masks
		// to PUBLIC|ABSTRACT and fails; a private interface method lacks PUBLIC and also fails.
		return (method.getModifiers() & (Modifier.ABSTRACT|Modifier.STATIC|Modifier.PUBLIC)) == Modifier.PUBLIC
			&& method.getDeclaringClass().isInterface();
	}

	/**
	 * Retrieve the jvm's internal method.
	 *
	 * @param classname internal class name, using '.'
	 * @param name method name
	 * @param parameterTypes method parameter type
	 * @return method, or null if not found
	 */
	public static Method getJvmMethod(String classname, String name, Class<?>... parameterTypes) {

		try {

			// A null loader resolves the class through the bootstrap loader, and true initializes
			// the class on load.
			Class<?> classInstance = Class.forName(classname, true, null);
			try {

				// The public lookup, which also sees inherited methods, is tried first; the
				// declared lookup then covers non-public methods of this class alone.
				Method method = classInstance.getMethod(name, parameterTypes);
				method.setAccessible(true);
				return method;
			}
			catch (NoSuchMethodException e) {  // if it's not a public accessible method, try to get a privately declared method
				try {

					Method method = classInstance.getDeclaredMethod(name, parameterTypes);
					method.setAccessible(true);
					return method;
				}
				catch (NoSuchMethodException e2) {
				}
			}
		}
		catch (ClassNotFoundException ignored) {
			// do nothing
		}
		catch (Exception e) {
			// Any other exception, such as a SecurityException from setAccessible, is reported
			// under CLASSLOADING and thrown.
			throw BuiltInSelfTest.CLASSLOADING.failWithThrow(e);
		}

		return null;
	}

	public static boolean invokeBoolean(Method method, Object target, Object... arguments) {
		// The result must be exactly a Boolean; a null result from a void method, or any other
		// wrapper type, is reported as an invalid return type. The same holds for each typed
		// invoke without a default below.
		Object value = invoke(method, target, arguments);
		if (value instanceof Boolean) {
			return ((Boolean)value).booleanValue();
		}
		throw BuiltInSelfTest.REFLECTION.failWithThrow("Invalid return type '" + value + "' for method '" + method + "'");
	}

	public static byte invokeByte(Method method, Object target, Object... arguments) {
		Object value = invoke(method, target, arguments);
		if (value instanceof Byte) {
			return ((Byte) value).byteValue();
		}
		throw BuiltInSelfTest.REFLECTION.failWithThrow("Invalid return type '" + value + "' for method '" + method + "'");
	}

	public static char invokeChar(Method method, Object target, Object... arguments) {
		Object value = invoke(method, target, arguments);
		if (value instanceof Character) {
			return ((Character) value).charValue();
		}
		throw BuiltInSelfTest.REFLECTION.failWithThrow("Invalid return type '" + value + "' for method '" + method + "'");
	}

	public static short invokeShort(Method method, Object target, Object... arguments) {
		Object value = invoke(method, target, arguments);
		if (value instanceof Short) {
			return ((Short) value).shortValue();
		}
		throw BuiltInSelfTest.REFLECTION.failWithThrow("Invalid return type '" + value + "' for method '" + method + "'");
	}

	public static int invokeInt(Method method, Object target, Object... arguments) {
		Object value = invoke(method, target, arguments);
		if (value instanceof Integer) {
			return ((Integer) value).intValue();
		}
		throw BuiltInSelfTest.REFLECTION.failWithThrow("Invalid return type '" + value + "' for method '" + method + "'");
	}

	public static float invokeFloat(Method method, Object target, Object... arguments) {
		Object value = invoke(method, target, arguments);
		if (value instanceof Float) {
			return ((Float) value).floatValue();
		}
		throw BuiltInSelfTest.REFLECTION.failWithThrow("Invalid return type '" + value + "' for method '" + method + "'");
	}

	public static long invokeLong(Method method, Object target, Object... arguments) {
		Object value = invoke(method, target, arguments);
		// No widening is done: a method returning an Integer makes invokeLong fail rather than
		// convert the value.
		if (value instanceof Long) {
			return ((Long) value).longValue();
		}
		throw BuiltInSelfTest.REFLECTION.failWithThrow("Invalid return type '" + value + "' for method '" + method + "'");
	}

	public static double invokeDouble(Method method, Object target, Object... arguments) {
		Object value = invoke(method, target, arguments);
		if (value instanceof Double) {
			return ((Double) value).doubleValue();
		}
		throw BuiltInSelfTest.REFLECTION.failWithThrow("Invalid return type '" + value + "' for method '" + method + "'");
	}

	public static boolean invokeBoolean(boolean defaultValue, Method method, Object target, Object... arguments) {
		// invokeObject returns null for a null method or an incompatible target, so these variants
		// fall back to defaultValue then, as well as for a null or mismatched result. Exceptions
		// thrown by the called method still propagate.
		Object value = invokeObject(null, method, target, arguments);
		if (value instanceof Boolean) {
			return ((Boolean)value).booleanValue();
		}
		return defaultValue;
	}

	public static byte invokeByte(byte defaultValue, Method method, Object target, Object... arguments) {
		Object value = invokeObject(null, method, target, arguments);
		if (value instanceof Byte) {
			return ((Byte) value).byteValue();
		}
		return defaultValue;
	}

	public static char invokeChar(char defaultValue, Method method, Object target, Object... arguments) {
		Object value = invokeObject(null, method, target, arguments);
		if (value instanceof Character) {
			return ((Character) value).charValue();
		}
		return defaultValue;
	}

	public static short invokeShort(short defaultValue, Method method, Object target, Object... arguments) {
		Object value = invokeObject(null, method, target, arguments);
		if (value instanceof Short) {
			return ((Short) value).shortValue();
		}
		return defaultValue;
	}

	public static int invokeInt(int defaultValue, Method method, Object target, Object... arguments) {
		Object value = invokeObject(null, method, target, arguments);
		if (value instanceof Integer) {
			return ((Integer) value).intValue();
		}
		return defaultValue;
	}

	public static float invokeFloat(float defaultValue, Method method, Object target, Object... arguments) {
		Object value = invokeObject(null, method, target, arguments);
		if (value instanceof Float) {
			return ((Float) value).floatValue();
		}
		return defaultValue;
	}

	public static long invokeLong(long defaultValue, Method method, Object target, Object... arguments) {
		Object value = invokeObject(null, method, target, arguments);
		if (value instanceof Long) {
			return ((Long) value).longValue();
		}
		return defaultValue;
	}

	public static double invokeDouble(double defaultValue, Method method, Object target, Object... arguments) {
		Object value = invokeObject(null, method, target, arguments);
		if (value instanceof Double) {
			return ((Double) value).doubleValue();
		}
		return defaultValue;
	}

	public static String invokeString(Method method, Object target, Object... arguments) {
		// Because this goes through invokeObject, an incompatible target reaches the check below
		// as null and is reported as an invalid return type of 'null'.
		Object value = invokeObject(null, method, target, arguments);
		if (value instanceof String) {
			return (String)value;
		}
		throw BuiltInSelfTest.REFLECTION.failWithThrow("Invalid return type '" + value + "' for method '" + method + "'");
	}

	public static String invokeString(String defaultValue, Method method, Object target, Object... arguments) {
		Object value = invokeObject(null, method, target, arguments);
		if (value instanceof String) {
			return (String)value;
		}
		return defaultValue;
	}

	/**
	 * Invokes a given method.
	 *
	 * @param method the method to call.
	 * @param target the target instance or null for a static method.
	 * @param arguments arguments for the method.
	 *
	 * @return the result of the invocation or null for a void method invocation.
	 */
	public static Object invoke(Method method, Object target, Object... arguments) {

		// Compatibility is checked first, so a wrong or missing target is reported before
		// Method.invoke sees it.
		if (method != null && isMethodAndTargetCompatible(method, target)) {
			try {
				return method.invoke(target, arguments);
			}
			catch (InvocationTargetException e) {
				// The called method's own exception is rethrown as it is, even when checked,
				// instead of wrapped in InvocationTargetException.
				throw UnsafeUtils.throwException(e.getTargetException());
			}
			catch (Exception e) {
			    // Other reflection exceptions, such as IllegalAccessException, or
			    // IllegalArgumentException for wrong arguments, are reported with the method and
			    // the target type.
			    throw BuiltInSelfTest.REFLECTION.failWithThrow(e, 
			            "Failure invoking method '" + method + "' with target type '" + (target != null ? target.getClass() : null) + "'");
			}
		}

		// The report is made only when REFLECTION is enabled; if it returns, the
		// UnsupportedOperationException below is thrown.
		if (BuiltInSelfTest.REFLECTION.isEnabled()) {
		    BuiltInSelfTest.REFLECTION.fail("Target type '" + (target != null ? target.getClass() : null) + "' is not compatible with method '" + method + "'");
		}

		throw new UnsupportedOperationException("The JVM does not support this operation");
	}

	public static Object invokeObject(Object defaultValue, Method method, Object target, Object... arguments) {

		// This is the same check invoke makes, so calls from here always pass it inside invoke.
		if (method != null && isMethodAndTargetCompatible(method, target)) {
			return invoke(method, target, arguments);
		}
		return defaultValue;
	}

	private static boolean isMethodAndTargetCompatible(Method method, Object target) {

		if (target == null) {
			// With no target only a static method fits. A non-null target must be an instance of
			// the declaring class; for example, a String target fits a method declared on
			// CharSequence.
			return Modifier.isStatic(method.getModifiers());
		}

		return method.getDeclaringClass().isAssignableFrom(target.getClass());
	}

	public static int classModifiers() {
		return CLASS_MODIFIERS;
	}

	public static int interfaceModifiers() {
		return INTERFACE_MODIFIERS;
	}

	public static int constructorModifiers() {
		return CONSTRUCTOR_MODIFIERS;
	}

	public static int methodModifiers() {
		return METHOD_MODIFIERS;
	}

	public static int fieldModifiers() {
		return FIELD_MODIFIERS;
	}

	public static int parameterModifiers() {
		return PARAMETER_MODIFIERS;
	}
	public static Error deInvoke(InvocationTargetException e) {
		// Declared to return Error so callers can write throw deInvoke(e); the cause is rethrown
		// unwrapped.
		throw UnsafeUtils.throwException(e.getCause());
	}

	public static <T extends Annotation> Map<String, T> getAnnotatedConstantFields(Class<T> annotationClass, Class<?> clss) {

		// The TreeMap keeps the keys in sorted string order.
		Map<String, T> result = new TreeMap<String, T>();

		// getFields covers only public fields, inherited ones included.
		for (Field field: clss.getFields()) {

			T annotation = field.getAnnotation(annotationClass);
			int modifiers = field.getModifiers();
			try {

				// Only public static final fields whose value is a String qualify. The map key is
				// that value, not the field name, so two fields holding the same string leave a
				// single entry, and the field visited later overwrites the earlier one.
				if (annotation != null
					&& Modifier.isStatic(modifiers)
					&& Modifier.isFinal(modifiers)
					&& Modifier.isPublic(modifiers)
					&& field.get(null) instanceof String) {
					result.put((String)field.get(null), annotation);
				}
			}
			catch (IllegalAccessException e) {
				// do nothing
			}
		}
		return result;
	}
}
