package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;

/**
 * Base for visitors that look at the class file structure itself. Each consume method gets the
 * arguments of the matching ClassVisitor call; the first consumer that takes an event (true, or
 * a non-null visitor) handles it, and untaken events go on to the class writer.
 */
@Inaccessible
public abstract class ClassConsumer extends Consumer {

    /**
     * Only subclasses construct consumers.
     */
    protected ClassConsumer() {
    }

    public abstract boolean visitClass(ClassFileInfo classFileInfo);

    @Override
    public ClassConsumer visitClass(ReentrantClassVisitor cv) {
        // Narrows the return type. The cast raises ClassCastException if super.visitClass returns
        // a consumer that is not a ClassConsumer.
        return (ClassConsumer) super.visitClass(cv);
    }

    /**
     * Consumes the class header.
     */
    public boolean consume(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // Every default returns false or null, which means the event is not taken. A subclass
        // overrides only the events it wants, and the rest pass on.
        return false;
    }

    public AnnotationVisitor consumeAnnotation(String desc, boolean visible) {
        return null;
    }

    public boolean consumeAttribute(Attribute attr) {
        return false;
    }

    public FieldVisitor consumeField(int access, String name, String desc, String signature, Object value) {
        return null;
    }

    public boolean consumeInnerClass(String name, String outerName, String innerName, int access) {
        return false;
    }

    public MethodVisitor consumeMethod(int access, String name, String desc, String signature, String[] exceptions) {
        return null;
    }

    public boolean consumeOuterClass(String owner, String name, String desc) {
        return false;
    }

    public boolean consumeSource(String source, String debug) {
        return false;
    }

    public boolean consumeEnd() {
        return false;
    }
}
