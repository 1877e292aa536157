/*
 * Describes one field to add to a class being rewritten and emits it through the class writer.
 * Every injected name carries a per-run random prefix, every injected field is forced synthetic
 * and transient and annotated @Inaccessible, and isInjectedField recognises these fields later by
 * the synthetic modifier together with the prefix.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.lang.reflect.Field;

import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;

public final class FieldInjector implements Opcodes, AdditionalOpcodes {

    private static final int REQUIRED_ACCESS_FLAGS = ACC_SYNTHETIC | ACC_TRANSIENT;
    /**
     * Class-file descriptor form of the annotation type: "L", the name with dots turned into
     * slashes, then ";".
     */
    private static final String INACCESSIBLE_ANNOTATION = "L" + Inaccessible.class.getName().replace('.', '/') + ";";

    // random per-run prefix: five digits taken from a non-negative random number
    private static final String FIELD_NAME_PREFIX;

    public static boolean isInjectedField(Field field) {
        if (BuiltInSelfTest.RECOMPILER.isEnabled()) testInjectedField(field);
        // Both conditions must hold: a field whose name has the prefix but is not synthetic is not
        // treated as injected.
        if ((field != null) && ClassFileInfo.isSynthetic(field.getModifiers()))
            return field.getName().startsWith(FIELD_NAME_PREFIX);
        return false;
    }

    private static void testInjectedField(Field field) {
        if ((field != null) && field.getName().startsWith(FIELD_NAME_PREFIX))
            if (!ClassFileInfo.isSynthetic(field.getModifiers()))
                BuiltInSelfTest.JNI.failIfEnabled("injected field modifier is not synthetic");
    }

    static {
        while (true) {
            // Keeps the low 32 bits of the random double's raw bits and retries while the value is
            // negative or has fewer than five digits; 1234 is rejected, while 987654321 yields
            // "valvirel$98765_".
            int value = (int)Double.doubleToRawLongBits(Math.random());
            String prefix = String.valueOf(value);
            if (value < 0) continue;
            if (prefix.length() < 5) continue;
            FIELD_NAME_PREFIX = "valvirel$" + prefix.substring(0, 5) + "_";
            break;
        }
    }

    private final String name;
    private final String descriptor;
    private final int accessFlags;

    public FieldInjector(String name, Class type, int accessFlags) {
        this(name, Type.getType(type).getDescriptor(), accessFlags);
    }

    public FieldInjector(String name, String descriptor, int accessFlags) {
        this.name = FIELD_NAME_PREFIX.concat(name);
        this.descriptor = descriptor;
        // Caller flags are OR'd in, so they can add modifiers but cannot remove synthetic or
        // transient.
        this.accessFlags = (REQUIRED_ACCESS_FLAGS | accessFlags);
    }

    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public void injectField(ReentrantClassVisitor cv) {
        FieldVisitor fv = cv.getClassWriter().visitField(accessFlags, name, descriptor, null, null);
        // Passing true makes the annotation visible at runtime, matching a reflective check for
        // @Inaccessible.
        fv.visitAnnotation(INACCESSIBLE_ANNOTATION, true).visitEnd();
        fv.visitEnd();
    }

}
