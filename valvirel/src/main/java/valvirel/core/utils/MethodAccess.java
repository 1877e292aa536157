package valvirel.core.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.NSLRSupport;

/**
 * Resolves one named method lazily, by a symbol of the form "owner/Name.method(descriptor)return",
 * and invokes it through reflection. An exception thrown by the method itself reaches the caller
 * unwrapped, checked or not.
 */
public class MethodAccess<V> extends TypeAccess {
  /**
   * Stays null when the owner or the method does not exist on the host.
   */
  Method method;

  /**
   * Descriptor and invocation failures are reported under the REFLECTION self test.
   */
  public MethodAccess(Object targetType, String symbol) {
    super(BuiltInSelfTest.REFLECTION, targetType, symbol);

    // The symbol is checked as a method descriptor at construction, before any lookup is attempted.
    DescriptorVerifier.testMethodDescriptor(BuiltInSelfTest.REFLECTION, symbol);
  }

  public MethodAccess(String symbol) {
    super(BuiltInSelfTest.REFLECTION, symbol);

    DescriptorVerifier.testMethodDescriptor(BuiltInSelfTest.REFLECTION, symbol);
  }

  /**
   * The given self test also checks the descriptor, so a caller can report failures under its own
   * test.
   */
  public MethodAccess(BuiltInSelfTest builtInSelfTest, Object targetType, String symbol) {
    super(builtInSelfTest, targetType, symbol);

    DescriptorVerifier.testMethodDescriptor(builtInSelfTest, symbol);
  }

  public MethodAccess(BuiltInSelfTest builtInSelfTest, String symbol) {
    super(builtInSelfTest, symbol);

    DescriptorVerifier.testMethodDescriptor(builtInSelfTest, symbol);
  }

  /**
   * Runs the lookup at most once; a method that cannot be found leaves method null and still marks
   * the access initialized, so the lookup is never retried.
   */
  private void initAccess() {
    if(initialized) return;

    method = getMethod(classLoader, symbol);

    initialized = true;
  }

  /**
   * Returns null when the owner class or the method does not exist; any other reflection failure
   * is raised through the self test rather than returned as null.
   */
  Method getMethod(ClassLoader classLoader, String symbol) {
    // The owner is the part of the symbol before the method name, e.g.
    // "java/lang/instrument/Instrumentation".
    Class owner = getClass(classLoader, getClassNameFromSymbol(symbol));
    if(owner == null) return null;

    try {
      // For "...isModifiableClass(Ljava/lang/Class;)Z" the name is "isModifiableClass" and the
      // descriptor "(Ljava/lang/Class;)Z", return type included.
      Method found = findMethod(owner, getMethodNameFromSymbol(symbol), getMethodDescriptorFromSymbol(symbol), classLoader);
      if(found == null) return null;

      // Invocation relies on this for protected, private and non-public members.
      found.setAccessible(true);

      return found;
    } catch(Exception e) {
      // A SecurityException from setAccessible lands here too.
      throw BuiltInSelfTest.REFLECTION.failWithThrow(e);
    }
  }

  /**
   * Looks in the owner and its superclasses first, then in every interface they implement, so a
   * symbol may name the type a method is inherited through.
   */
  private static Method findMethod(Class owner, String name, String descriptor, ClassLoader classLoader) {
    // The superclass chain is searched first, so a class's own declaration wins over one in an
    // interface.
    for(Class type = owner; type != null; type = type.getSuperclass()) {
      Method declared = findDeclaredMethod(type, name, descriptor, classLoader);
      if(declared != null) return declared;
    }

    // Recursing into an interface also reaches its super-interfaces, since getInterfaces of an
    // interface lists them.
    for(Class type = owner; type != null; type = type.getSuperclass()) {
      for(Class superInterface : type.getInterfaces()) {
        Method inherited = findMethod(superInterface, name, descriptor, classLoader);
        if(inherited != null) return inherited;
      }
    }

    return null;
  }

  private static Method findDeclaredMethod(Class type, String name, String descriptor, ClassLoader classLoader) {
    // getDeclaredMethods lists non-public methods but no inherited ones; overloads are told apart
    // by descriptor alone.
    for(Method declaredMethod : type.getDeclaredMethods()) {
      if(!declaredMethod.getName().equals(name)) continue;

      String methodDescriptor = Type.getMethodDescriptor(declaredMethod);
      // For application-loaded classes the reflected descriptor is decoded against the given loader
      // before it is compared with the symbol.
      if(ClassLoaderSupport.isApplicationLoader(type.getClassLoader()))
        methodDescriptor = NSLRSupport.decodeDescriptor(classLoader, methodDescriptor);

      if(methodDescriptor.equals(descriptor)) return declaredMethod;
    }

    return null;
  }

  public final Class getDeclaringClass() {
    if(!initialized) initAccess();

    // Null when the method does not exist on the host.
    return method != null ? method.getDeclaringClass() : null;
  }

  @Override
  public final boolean isSupported() {
    if(!initialized) initAccess();

    return method != null;
  }

  public final boolean isInstanceOf(Object instanceOrNull) {
    if(!initialized) initAccess();

    return isInstanceOfExact(method, instanceOrNull);
  }

  /**
   * A static method matches only an instance of exactly its declaring class, while an instance
   * method also accepts subclasses and implementations.
   */
  boolean isInstanceOfExact(Method method, Object instanceOrNull) {
    if(instanceOrNull == null || method == null) return false;

    Class declaringClass = method.getDeclaringClass();
    Class instanceType = instanceOrNull.getClass();

    if(Modifier.isStatic(method.getModifiers()))  return declaringClass == instanceType;
    else                                          return declaringClass.isAssignableFrom(instanceType);
  }

  /**
   * The receiver is ignored for a static method, so null may be passed.
   */
  public final V invoke(Object receiverOrNull, Object... params) {
    if(!initialized) initAccess();

    // An unresolved method fails here, on first use, not at construction.
    return invokeExact(method, receiverOrNull, params);
  }

  public final boolean invokeBoolean(Object receiverOrNull, Object... params) {
    if(!initialized) initAccess();

    Object value = invokeExact(method, receiverOrNull, params);
    // A null result also fails, since null is not an instance of Boolean; the int and long
    // variants behave the same.
    if( ! (value instanceof Boolean)) failForType(value, boolean.class);

    return (Boolean) value;
  }

  public final int invokeInt(Object receiverOrNull, Object... params) {
    if(!initialized) initAccess();

    Object value = invokeExact(method, receiverOrNull, params);
    if( ! (value instanceof Integer)) failForType(value, int.class);

    return (Integer) value;
  }

  public final long invokeLong(Object receiverOrNull, Object... params) {
    if(!initialized) initAccess();

    Object value = invokeExact(method, receiverOrNull, params);
    if( ! (value instanceof Long)) failForType(value, long.class);

    return (Long) value;
  }

  /**
   * A null result is returned as null, unlike the primitive variants, which fail on null.
   */
  public final String invokeString(Object receiverOrNull, Object... params) {
    if(!initialized) initAccess();

    Object value = invokeExact(method, receiverOrNull, params);
    if(value != null && ! (value instanceof String)) failForType(value, String.class);

    return (String) value;
  }

  /**
   * Exceptions thrown by the method itself, or by static initialization of its class, are rethrown
   * unwrapped; reflection failures, including an unresolved method, end in failAccess.
   */
  @SuppressWarnings("unchecked")
  V invokeExact(Method method, Object receiverOrNull, Object[] params) {
    // failAccess always throws; writing throw lets the compiler see that this path never returns.
    if(method == null) throw failAccess(null, receiverOrNull, params);

    try {
      return (V) method.invoke(receiverOrNull, params);
    } catch(InvocationTargetException e) {
      // getTargetException is what the method itself threw; rethrowing it unwrapped keeps its
      // checked type for the caller.
      throw UnsafeUtils.throwException(e.getTargetException());
    } catch(ExceptionInInitializerError e) {
      // ExceptionInInitializerError is an Error, so the catch of Exception below would not take
      // it.
      throw UnsafeUtils.throwException(e.getCause());
    } catch(Exception e) {
      // IllegalAccessException, IllegalArgumentException for wrong argument types, and
      // NullPointerException for a null receiver of an instance method end here.
      throw failAccess(e, receiverOrNull, params);
    }
  }

  /**
   * Always ends by throwing, whether or not the self test is enabled, so callers never fall
   * through to the cast that follows.
   */
  private void failForType(Object value, Class requiredType) {
    if(bistType.isEnabled())
      bistType.fail("Invalid result type '" + value + "' for method '" + symbol +
                    "'; required type '" + requiredType + "'");

    throw new UnsupportedOperationException("The JVM does not support this operation");
  }

  private UnsupportedOperationException failAccess(Throwable t, Object receiverOrNull, Object[] params) {
    if(bistType.isEnabled())
      bistType.fail(t, "Failure invoking method '" + symbol +
                       "' with receiver type '" + (receiverOrNull != null ? receiverOrNull.getClass() : null) +
                       "' and params '" + Arrays.toString(params) + "'");

    // Declared to return the exception so callers can write "throw failAccess(...)", though it
    // always throws itself.
    throw new UnsupportedOperationException("The JVM does not support this operation; MethodAccess.");
  }
}
