/*
 * Routes one class's field events to a set of field consumers, so that a consumer can take over a
 * field together with its annotations, attributes and end event. visitClass lets each consumer
 * swap itself for a per-class replacement, or drop out by returning null, and links each remaining
 * consumer back to this visitor. visitField then points the delegate at the new field and offers
 * the field to the consumers in array order until one claims it. The claimant alone gets that
 * field's later events; with no claimant, each event is offered in order until one consumer takes
 * it. Any consumption marks the class modified, and unconsumed events go on to the wrapped
 * FieldVisitor.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

@Inaccessible
public final class ReentrantFieldVisitor extends FieldVisitor implements Opcodes {
    /**
     * visitClass overwrites slots of this array in place, so a slot set to null is skipped by
     * every later event.
     */
    private final FieldConsumer[] consumers;
    private final ReentrantClassVisitor reentrantClassVisitor;

    /**
     * Consumer that claimed the current field, or null when no consumer claimed it or no field is
     * open.
     */
    private FieldConsumer fieldConsumer;

    ReentrantFieldVisitor(ReentrantClassVisitor classVisitor) {
        super(ASM9);

        consumers = classVisitor.getRecompiler().getFieldConsumers();
        reentrantClassVisitor = classVisitor;
    }

    public void visitClass() {
        for (int i = 0; i < consumers.length; ++i) {
            if (consumers[i] != null) {
                consumers[i] = consumers[i].visitClass(reentrantClassVisitor);
                if (consumers[i] != null) {
                    consumers[i].setReentrantFieldVisitor(this);
                }
            }
        }
    }

    public void visitField(FieldVisitor fieldVisitor,
                           int access,
                           String fieldName,
                           String fieldDesc,
                           String signature,
                           Object value) {
        this.fv = fieldVisitor;
        // Cleared first so that a claim on the previous field never carries over to this one.
        fieldConsumer = null;

        boolean consumed = false;
        // The first claimant wins and later consumers are not asked. With [A, null, B], if A
        // declines and B accepts, fieldConsumer becomes B.
        for (int i = 0; i < consumers.length && !consumed; ++i) {
            if (consumers[i] != null) {
                consumed = consumers[i].consumeField(fieldVisitor, access, fieldName, fieldDesc, signature, value);
                if (consumed) {
                    fieldConsumer = consumers[i];
                }
            }
        }

        if (consumed) {
            reentrantClassVisitor.markModified();
        }
    }

    public void visitClassEnd() {
        fieldConsumer = null;
        for (int i = 0; i < consumers.length; ++i) {
            if (consumers[i] != null) {
                consumers[i].visitClassEnd();
            }
        }
    }

    /**
     * Returns the visitor last passed to visitField; before the first visitField it is null,
     * because the super constructor leaves fv unset.
     */
    public final FieldVisitor getField() {
        return fv;
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        AnnotationVisitor ret = null;
        // With no claimed field, the first non-null annotation visitor returned by a consumer
        // wins.
        if (fieldConsumer == null) {
            for (int i = 0; i < consumers.length && ret == null; ++i) {
                if (consumers[i] != null) {
                    ret = consumers[i].consumeAnnotation(desc, visible);
                }
            }
        } else {
            ret = fieldConsumer.consumeAnnotation(desc, visible);
        }

        if (ret == null) {
            ret = super.visitAnnotation(desc, visible);
        } else {
            reentrantClassVisitor.markModified();
        }

        return ret;
    }

    @Override
    public void visitAttribute(Attribute attr) {
        // Same dispatch as visitAnnotation: either the claimant alone, or each consumer in order
        // until one returns true.
        boolean consumed = false;
        if (fieldConsumer == null) {
            for (int i = 0; i < consumers.length && !consumed; ++i) {
                if (consumers[i] != null) {
                    consumed = consumers[i].consumeAttribute(attr);
                }
            }
        } else {
            consumed = fieldConsumer.consumeAttribute(attr);
        }

        if (!consumed) {
            super.visitAttribute(attr);
        } else {
            reentrantClassVisitor.markModified();
        }
    }

    @Override
    public void visitEnd() {
        boolean consumed = false;
        if (fieldConsumer == null) {
            for (int i = 0; i < consumers.length && !consumed; ++i) {
                if (consumers[i] != null) {
                    consumed = consumers[i].consumeEnd();
                }
            }
        } else {
            consumed = fieldConsumer.consumeEnd();
        }

        // The end event reaches the wrapped visitor only when no consumer took it.
        if (!consumed) {
            super.visitEnd();
        } else {
            reentrantClassVisitor.markModified();
        }
    }
}
