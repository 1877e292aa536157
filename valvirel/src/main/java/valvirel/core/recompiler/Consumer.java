/*
 * Base for recompiler consumers that each handle one visited class: a root instance held by the
 * Recompiler spawns a per-class copy through visitClass, binds that copy to a
 * ReentrantClassVisitor, and the binding is dropped in visitClassEnd. The class accessors all read
 * through the bound visitor, so they are only usable between those two calls. toMemberInfo hands
 * out one reusable MemberInfo per consumer, and when the recompiler self test is enabled it checks
 * that the caller is not one of the root consumers.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import org.objectweb.asm.Opcodes;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.UnsafeUtils;

@Inaccessible
public abstract class Consumer implements Opcodes, AdditionalOpcodes {

    /**
     * Read once when the class loads, so enabling the self test later has no effect here.
     */
    private static final boolean BIST_ENABLED = BuiltInSelfTest.RECOMPILER.isEnabled();

    protected ReentrantClassVisitor cv;
    private MemberInfo reusableMemberInfo;

    protected Consumer() {
    }

    protected Consumer(ReentrantClassVisitor cv) {
        this.cv = cv;
    }

    public Consumer visitClass(ReentrantClassVisitor cv) {
        // The copy gets only cv from here; any other state it needs must come from newInstance or
        // later visit calls.
        Consumer consumer = newInstance();
        consumer.cv = cv;
        return consumer;
    }

    public void visitClassEnd() {
        this.cv = null;
    }

    /**
     * Each call overwrites the same MemberInfo, so a caller that keeps the result across another
     * call must copy it.
     */
    public final MemberInfo toMemberInfo(String name, String descriptor) {
        if (BIST_ENABLED) testToMemberInfo();
        if (reusableMemberInfo == null)
            reusableMemberInfo = new MemberInfo();
        return reusableMemberInfo.set(name, descriptor);
    }

    private void testToMemberInfo() {
        testToMemberInfo(getRecompiler().getClassConsumers());
        testToMemberInfo(getRecompiler().getFieldConsumers());
        testToMemberInfo(getRecompiler().getMethodConsumers());
    }

    /**
     * Root consumers are the ones listed in the recompiler's class, field and method arrays;
     * copies created by visitClass are separate objects and pass this check.
     */
    private void testToMemberInfo(Consumer[] otherConsumers) {
        if (otherConsumers == null) return;
        for (Consumer otherConsumer : otherConsumers)
            if (otherConsumer == this)
                BuiltInSelfTest.RECOMPILER.fail("illegal call to 'toMemberInfo()' by root consumer '" + this + "'");
    }

    public ReentrantClassVisitor getClassVisitor() {
        return cv;
    }

    public ReentrantClass getReentrantClass() {
        return cv.getReentrantClass();
    }

    public final ClassWriterVisitor getClassWriter() {
        return cv.getClassWriter();
    }

    public final ClassReaderVerifier getClassReader() {
        return getClassVisitor().getClassReader();
    }

    public final Recompiler getRecompiler() {
        return Recompiler.getRecompiler();
    }

    public final ClassFileInfo getClassFileInfo() {
        return cv.getClassFileInfo();
    }

    public final int getMajorVersion() {
        return getClassReader().getMajorVersion();
    }

    protected Consumer newInstance() {
        // Builds the copy through UnsafeUtils.allocateInstance for the runtime subclass;
        // subclasses can override this method when they need another way to create copies.
        return (Consumer)UnsafeUtils.allocateInstance(getClass());
    }

    public final int getClassModifiers() {
        return cv.getModifiers();
    }

    public final String getClassName() {
        return cv.getClassName();
    }

    public final String getSuperclassName() {
        return cv.getSuperclass();
    }

    public final String[] getInterfaces() {
        return cv.getInterfaces();
    }

    /**
     * Any failure, whatever its cause, is reported as invalidState and the original throwable is
     * discarded.
     */
    public static Consumer load(Class<?> klass) {
        try {
            return (Consumer)UnsafeUtils.allocateInstance(klass);
        }
        catch(Throwable t) {
            throw RecompilerError.invalidState();
        }
    }

}
