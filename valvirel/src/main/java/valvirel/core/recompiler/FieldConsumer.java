/*
 * Base for consumers that receive a class's fields: visitClass(ClassFileInfo) decides whether the
 * class is of interest, consumeField then records the field visitor that getFieldWriter exposes,
 * and the annotation, attribute and end callbacks consume nothing by default. visitClassEnd clears
 * both the class binding and the field visitor.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.FieldVisitor;

@Inaccessible
public abstract class FieldConsumer extends Consumer {

    private ReentrantFieldVisitor reentrantFieldVisitor;

    protected FieldVisitor fv;

    protected FieldConsumer() {
    }

    final void setReentrantFieldVisitor(ReentrantFieldVisitor reentrantFieldVisitor) {
        this.reentrantFieldVisitor = reentrantFieldVisitor;
    }

    @Override
    public FieldConsumer visitClass(ReentrantClassVisitor cv) {
        return (FieldConsumer)super.visitClass(cv);
    }

    @Override
    public void visitClassEnd() {
        super.visitClassEnd();
        this.fv = null;
    }

    public abstract boolean visitClass(ClassFileInfo classFileInfo);

    /**
     * Subclasses that override this should call super or set fv themselves, otherwise
     * getFieldWriter returns a stale or null writer; returning false reports that nothing was
     * consumed.
     */
    public boolean consumeField(FieldVisitor fv, int access, String name, String descriptor, String signature, Object value) {
        this.fv = fv;
        return false;
    }

    public final FieldVisitor getFieldWriter() {
        return fv;
    }

    public AnnotationVisitor consumeAnnotation(String descriptor, boolean visible) {
        return null;
    }

    public boolean consumeAttribute(Attribute attr) {
        return false;
    }

    public boolean consumeEnd() {
        return false;
    }

}
