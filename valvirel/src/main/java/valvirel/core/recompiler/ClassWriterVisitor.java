package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.lang.reflect.Field;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;

import valvirel.core.config.BuiltInSelfTest;

/**
 * The class writer at the end of the visitor chain of a recompiled class. It computes neither
 * frames nor maxs: the {@link MethodInjector} supplies both for every method it writes.
 */
@Inaccessible
public class ClassWriterVisitor extends ClassWriter {

    /**
     * The access flags of ASM's MethodWriter, which has no setter for them.
     */
    private static Field methodWriterAccessFlags;

    /**
     * @param classReader the reader of the original class, whose constant pool is copied
     */
    public ClassWriterVisitor(ClassReader classReader) {
        // Flags 0 turn off ASM's frame and max computation, so every method written through this
        // writer must supply its own frames and maxs.
        super(classReader, 0);
    }

    /**
     * Clears access flags of a method already started with {@link #visitMethod}, e.g. ACC_NATIVE
     * when a body is generated for a native method.
     *
     * @param methodWriter the visitor returned by {@link #visitMethod}
     * @param mask the flags to keep
     */
    public void resetAccessFlagsByAND(MethodVisitor methodWriter, int mask) {
        try {
            // The field is looked up once, on the runtime class of the first visitor passed in,
            // and then cached for all later calls. So every visitor must be the MethodWriter that
            // visitMethod returned.
            Field accessFlags = methodWriterAccessFlags;
            if (accessFlags == null) {
                accessFlags = methodWriter.getClass().getDeclaredField("accessFlags");
                accessFlags.setAccessible(true);
                methodWriterAccessFlags = accessFlags;
            }
            // Only bits set in the mask survive. For example, a mask of ~ACC_NATIVE clears just
            // the native bit.
            accessFlags.setInt(methodWriter, accessFlags.getInt(methodWriter) & mask);
        } catch (Exception e) {
            // Any reflection failure, such as a missing field or a visitor of another class, is
            // passed to the recompiler self-test, and whatever it returns is thrown.
            throw BuiltInSelfTest.RECOMPILER.failIfEnabledWithThrow(e);
        }
    }
}
