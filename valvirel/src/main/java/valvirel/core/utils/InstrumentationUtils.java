/*
 * Wraps java.lang.instrument calls so they work on any host JVM version. Methods that exist only
 * on newer JREs are reached through MethodAccess handles built from descriptor strings.
 * isModifiableClass answers Java 5 hosts from fixed lists, because that API method is absent
 * there. JREInfo.getHostInfo() decides on each call which path runs, and retransformClasses
 * reports a self-test failure on Java 5 and older before it invokes.
 */
package valvirel.core.utils;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.HashSet;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.JREInfo;

public class InstrumentationUtils {

    private static final LogCategory LOG_CATEGORY = LogCategory.RECOMPILER;

    /**
     * Package prefixes treated as unmodifiable on IBM Java 5 hosts. Each prefix ends with a dot,
     * so "org." matches org.foo.Bar, while "java.util." does not match java.utilx.Foo.
     */
    private static final String[] IBM_J9_JDK5_UNMODIFIABLE_PACKAGES = {
            "com.ibm.",
            "java.io.",
            "java.security.",
            "java.text.",
            "java.util.",
            "org.",
            "sun."
    };

    /**
     * Exact binary class names treated as unmodifiable on IBM Java 5 hosts, checked before the
     * prefixes; nested classes appear under their dollar names, as java.net.URI$Parser does.
     */
    private static final HashSet<String> IBM_J9_JDK5_UNMODIFIABLE_CLASSES = new HashSet<String>();

    static {
        Collections.addAll(IBM_J9_JDK5_UNMODIFIABLE_CLASSES, new String[]{
                "java.io.BufferedReader",
                "java.io.ObjectStreamField",
                "java.lang.ApplicationShutdownHooks",
                "java.lang.Class",  // dont modify Class
                "java.lang.Object",  // dont modify Object
                "java.lang.ProcessEnvironment",
                "java.lang.Short",
                "java.lang.StackTraceElement",
                "java.net.URI",
                "java.net.URI$Parser",
                "java.security.CodeSource",
                "java.security.Permission",
                "java.text.NumberFormat",
                "sun.instrument.InstrumentationImpl"
        });
    }

    /**
     * Each symbol names the owner class in internal slash form, then the method and its JVM
     * descriptor, so the two addTransformer handles differ only by the trailing Z parameter in the
     * descriptor.
     */
    private static final MethodAccess<Boolean> INSTRUMENTATION_IS_MODIFIABLE_CLASS = new MethodAccess<Boolean>(
            BuiltInSelfTest.RECOMPILER, "java/lang/instrument/Instrumentation.isModifiableClass(Ljava/lang/Class;)Z");
    private static final MethodAccess<Boolean> INSTRUMENTATION_ADD_TRANSFORMER_JAVA5 = new MethodAccess<Boolean>(
            BuiltInSelfTest.RECOMPILER, "java/lang/instrument/Instrumentation.addTransformer(Ljava/lang/instrument/ClassFileTransformer;)V");
    private static final MethodAccess<Boolean> INSTRUMENTATION_ADD_TRANSFORMER = new MethodAccess<Boolean>(
            BuiltInSelfTest.RECOMPILER, "java/lang/instrument/Instrumentation.addTransformer(Ljava/lang/instrument/ClassFileTransformer;Z)V");
    private static final MethodAccess<Void> INSTRUMENTATION_RETRANSFORM_CLASSES = new MethodAccess<Void>(
            "java/lang/instrument/Instrumentation.retransformClasses([Ljava/lang/Class;)V");

    public static boolean isModifiableClass(Instrumentation instrumentation, Class type) {
        // Java 5 has no Instrumentation.isModifiableClass, so the answer is computed locally. Only
        // IBM hosts get a restricted list, and every other Java 5 host reports all classes as
        // modifiable. Example on IBM Java 5: java.util.HashMap is not in the exact set but starts
        // with java.util., so the result is false; java.lang.String matches neither, so the result
        // is true.
        if (JREInfo.getHostInfo().isJava5()) {
            if (JREInfo.getHostInfo().isIBM()) {
                String name = type.getName();
                if (IBM_J9_JDK5_UNMODIFIABLE_CLASSES.contains(name)) {
                    VMLog.debug(LOG_CATEGORY, "J9_JDK5 Skipped " + name);
                    return false;
                }
                for (String prefix : IBM_J9_JDK5_UNMODIFIABLE_PACKAGES) {
                    if (name.startsWith(prefix)) {
                        VMLog.debug(LOG_CATEGORY, "J9_JDK5 Skipped " + name);
                        return false;
                    }
                }
            }
            return true;
        } else {
            // Newer hosts delegate to the JVM's own isModifiableClass, which is called
            // reflectively through the handle.
            return INSTRUMENTATION_IS_MODIFIABLE_CLASS.invoke(instrumentation, type);
        }
    }

    public static void addTransformerJava5(Instrumentation instrumentation, ClassFileTransformer transformer) {
        INSTRUMENTATION_ADD_TRANSFORMER_JAVA5.invoke(instrumentation, transformer);
    }

    public static void addTransformerJava6Plus(Instrumentation instrumentation, ClassFileTransformer transformer, boolean retransform) {
        INSTRUMENTATION_ADD_TRANSFORMER.invoke(instrumentation, transformer, retransform);
    }

    public static void retransformClasses(Instrumentation instrumentation, Class<?>... types) {
        if (BuiltInSelfTest.INSTRUMENTATION.isEnabled() && JREInfo.getHostInfo().isJava5Minus())
            BuiltInSelfTest.INSTRUMENTATION.fail("Java5 does not support Instrumentation.retransformClasses()");
        // The cast passes the classes as the one array argument of retransformClasses rather
        // than spreading them as the individual arguments of the varargs invoke.
        INSTRUMENTATION_RETRANSFORM_CLASSES.invoke(instrumentation, (Object) types);
    }
}
