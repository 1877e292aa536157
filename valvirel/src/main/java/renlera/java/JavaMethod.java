package renlera.java;

import valvirel.core.armr.patch.CodeBlockTrampoline;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.Environment;
import valvirel.core.env.NSLRSupport;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ReflectionUtils;

/**
 * Provides access to a Java method. It can be used to invoke either methods
 * or constructors.
 */
public final class JavaMethod {
    /**
     * Shared by every caller; entries are scoped to the executing code implementation and its
     * timestamp.
     */
    private static CachedMembers<JavaMethod> cachedMethods = new CachedMembers<JavaMethod>();

    /**
     * Finds a method with the given name that is accessible via the classloader
     * of the current ArmrApp code implementation that is executing, or of the
     * calling class if there is none. A name containing <code>.&lt;init&gt;(</code>
     * is loaded as a constructor.
     *
     * @param methodComplexName
     *      The name of the method including its class and parameters.
     *
     * @return
     *      Returns the method; use {@link #isSupported()} to check whether it
     *      could be found.
     */
    public static JavaMethod load(String methodComplexName) {
        // Concurrent misses may build duplicate methods; the last save wins, and each caller still
        // gets a usable object.
        JavaMethod javaMethod = cachedMethods.findMember(methodComplexName);
        if (javaMethod == null) {
        	JavaMethod newJavaMethod = new JavaMethod().initCachedJavaMethod(methodComplexName);
            javaMethod = cachedMethods.saveMember(methodComplexName, newJavaMethod);
        }
        return javaMethod;
    }

    /**
     * Locates an instance of a method by name belonging to a particular class,
     * using the classloader of that class. This also caches the method lookup
     * if it is the first time that this method has been found.
     *
     * @param classOfMethod
     *      The class in which to search for the method, e.g. <code>System</code>.
     * @param complexNameWithParams
     *      The name of the method with its parameters.
     */
    public static JavaMethod load(Class<?> classOfMethod, String complexNameWithParams) {
        JavaMethod javaMethod = cachedMethods.findMember(classOfMethod, complexNameWithParams);
        if (javaMethod == null) {
            javaMethod = cachedMethods.saveMember(classOfMethod, complexNameWithParams, new JavaMethod(classOfMethod, complexNameWithParams));
        }
        return javaMethod;
    }

    private MethodAccess methodAccess;
    private ConstructorAccess constructorAccess;

    /**
     * Null names and names in runtime packages leave both accesses null, so isSupported returns
     * false and call returns null.
     */
    private JavaMethod initCachedJavaMethod(String complexNameWithParams) {
        // Short cut for attempts to reflect upon
        // runtime classes.
        if ((complexNameWithParams == null)
        || (complexNameWithParams.startsWith("valvirel/core/"))
        || (complexNameWithParams.startsWith("com/obnonex/"))
        || (complexNameWithParams.startsWith("renlera/"))
        || (complexNameWithParams.startsWith("armr/"))) {
            return this;
        }

        // Determine what class the call is being executed from.
        // and use this classloader as the relative classloader
        // in which to find the method.
        ClassLoader classLoader = CodeBlockTrampoline.currentCodeImplLoader();
        // Falls back to the class two frames up the stack, so the call depth between the caller
        // and here must stay fixed.
        if (classLoader == null) {
            // Use the calling classloader
            final Class callerClass = ReflectionUtils.getCallerClass(2);
            if (callerClass != null) {
                classLoader = callerClass.getClassLoader();
            }
        }

        // We should have a ClassLoader to use by now.
        if (classLoader != null && complexNameWithParams != null) {
            // A full name such as a/B.<init>(I)V selects a constructor; any other name resolves as
            // a method.
            if (complexNameWithParams.contains(".<init>(")) {
                constructorAccess = new ConstructorAccess(
                    BuiltInSelfTest.ARMR,
                    classLoader,
                    complexNameWithParams);
            } else {
                methodAccess = new MethodAccess(
                    BuiltInSelfTest.ARMR,
                    classLoader,
                    complexNameWithParams);
            }
        }

        return this;
    }

    @Deprecated
    public JavaMethod(String complexNameWithParams) {
    	initCachedJavaMethod(complexNameWithParams);
    }

    private JavaMethod() {
    }

    /**
     * Initializes a method for execution.
     *
     * @param classOfMethod
     *      The class that belongs to the method, e.g. <code>java.lang.System</code>.
     *      Its classloader is used to find the method.
     * @param complexNameWithParams
     *      The name of the method with its parameters. To load a constructor,
     *      the name should start with <code>&lt;init&gt;(</code>.
     */
    @Deprecated
    public JavaMethod(Class<?> classOfMethod, String complexNameWithParams) {
        if ((classOfMethod == null) || (complexNameWithParams == null)) {
            return;
        }

        final ClassLoader classLoader = classOfMethod.getClassLoader();
        final String decodedClassName = NSLRSupport.decodeName(classOfMethod.getName());
        // For example, class java.lang.String with "length()I" gives java/lang/String.length()I.
        final String complexName = decodedClassName.replace('.','/')+"."+complexNameWithParams;

        // Here the name is relative to the class, so a constructor is detected by the prefix
        // rather than by the ".<init>(" test used for full names.
        if (complexNameWithParams.startsWith("<init>(")) {
            final ConstructorAccess candidateConstructorAccess = new ConstructorAccess(
                BuiltInSelfTest.ARMR,
                classLoader,
                complexName);
            if ((candidateConstructorAccess.isSupported() == false)
                || (Environment.getEnvironment().isObnonexClass(candidateConstructorAccess.getDeclaringClass()) == true)) {
                // No such constructor found, or it is declared in a runtime class.
                return;
            }
            constructorAccess = candidateConstructorAccess;
        } else {
            final MethodAccess candidateMethodAccess = new MethodAccess(
                BuiltInSelfTest.ARMR,
                classLoader,
                complexName);
            if ((candidateMethodAccess.isSupported()  == false)
                || (Environment.getEnvironment().isObnonexClass(candidateMethodAccess.getDeclaringClass()) == true)) {
                // No such method found, or it is declared in a runtime class.
                return;
            }
            methodAccess = candidateMethodAccess;
        }
    }

    /**
     * @return
     *     Returns true if the method is a valid method or constructor and is
     *     executable or false otherwise.
     */
    public boolean isSupported() {
        // At most one access is ever set, so checking the method access first decides nothing.
        if (methodAccess != null) {
            return methodAccess.isSupported();
        } else if (constructorAccess != null) {
            return constructorAccess.isSupported();
        } else {
            return false;
        }
    }

    /**
     * @param object
     *     The object in question is the object that has the method declared within it. For
     *     example, <code>javaMethod.call(this)</code> will call the method in the <code>this</code>
     *     object. It is ignored for constructors.
     * @param parameters
     *     Parameters should be passed as required to satisfy the method call that is being made.
     *
     * @return
     *     Returns the object that is either returned from a method call or the newly constructed
     *     instance of the object as a result of a constructor call, or null if the method or
     *     constructor is not supported.
     */
    public Object call(Object object, Object... parameters) {
        // Exceptions from invoke or newInstance propagate here; unlike JavaField, only an
        // unsupported member yields null.
        if ((methodAccess != null) && (methodAccess.isSupported() == true)) {
            return methodAccess.invoke(object, (Object[])parameters);
        } else if ((constructorAccess != null) && (constructorAccess.isSupported() == true)) {
            return constructorAccess.newInstance((Object[])parameters);
        } else {
            return null;
        }
    }
}
