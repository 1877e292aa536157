package obnonex.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Provides a number of utility methods for calling reflectively.
 */
public final class ReflectUtils {

    /**
     * No need to instantiate this class.
     */
    private ReflectUtils() {
    }

    /**
     * Reflective quick access to the list of classes that empty constructors or
     * methods take.
     */
    public static final Class[] NO_ARGUMENT_TYPES = new Class[] {};

    /**
     * Reflective quick access to the objects that empty constructors or methods
     * take.
     */
    public static final Object[] NO_ARGUMENTS = new Object[] {};

    /**
     * @param name the name of the class to instantiate using reflection.
     * @param argumentTypes the argument types to pass to the constructor.
     * @param arguments the arguments to pass to the constructor.
     * 
     * @return an instance.
     * 
     * @throws Exception if there is a problem.
     */
    public static Object newInstance(String name, Class[] argumentTypes, Object... arguments) throws Exception {
        try {
            // The class is loaded and initialized with the caller's class loader, so static
            // initializers run on first use.
            Class clazz = Class.forName(name);
            // Only constructors declared on that exact class are searched, private ones included;
            // inherited ones are not.
            Constructor constructor = clazz.getDeclaredConstructor(argumentTypes);
            // Access checks are disabled so that private constructors can be called.
            constructor.setAccessible(true);
            return constructor.newInstance(arguments);
        }
        catch(Exception exception) {
            // Every failure is rethrown unchanged; an exception thrown by the constructor itself
            // arrives wrapped in an InvocationTargetException.
            throw exception;
        }
    }

    /**
     * @param clazz the class declaring the method.
     * @param instance the instance to reflectively invoke the method on.
     * @param methodName the name of the method to invoke.
     * @param argumentTypes the argument types to pass to the method.
     * @param arguments the arguments to pass to the method.
     * 
     * @return the result of the method call.
     * 
     * @throws Exception if there is a problem.
     */
    public static Object invokeMethod(Class clazz, Object instance, String methodName, Class[] argumentTypes, Object... arguments) throws Exception {
        try {
            // getDeclaredMethod does not look in superclasses, so clazz must be the declaring
            // class, not merely the runtime type of the instance.
            Method method = clazz.getDeclaredMethod(methodName, argumentTypes);
            method.setAccessible(true);
            return method.invoke(instance, arguments);
        }
        catch(Exception exception) {
            throw exception;
        }
    }

    /**
     * @param className the class to run the static method from.
     * @param methodName the name of the method to invoke.
     * @param argumentTypes the argument types to pass to the method.
     * @param arguments the arguments to pass to the method.
     * 
     * @return the result of the method call.
     * 
     * @throws Exception if there is a problem.
     */
    public static Object invokeStaticMethod(String className, String methodName, Class[] argumentTypes, Object... arguments) throws Exception {
        try {
            Class clazz = Class.forName(className);
            Method method = clazz.getDeclaredMethod(methodName, argumentTypes);
            method.setAccessible(true);
            // A null receiver works only for static methods; an instance method here throws a
            // NullPointerException.
            return method.invoke(null, arguments);
        }
        catch(Exception exception) {
            throw exception;
        }
    }

    /**
     * @param className the name of the class to access.
     * @param fieldName the name of the field to get.
     * 
     * @return the static field value.
     * 
     * @throws Exception if there is a problem.
     */
    public static Object getStaticObjectField(String className, String fieldName) throws Exception {
        try {
            Class clazz = Class.forName(className);
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            // A null receiver reads a static field; primitive values come back boxed.
            return field.get(null);
        }
        catch(Exception exception) {
            throw exception;
        }
    }
}
