package valvirel.core.armr.patch;

import renlera.api.patch.ArmrPatch;
import renlera.impl.core.ArmrAppImpl;
import renlera.java.JavaFrame;
import renlera.patch.Frame;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.env.KeepClassMember;

/**
 * Base class for the generated source code by the {@link CodeBlock} class. Contains dedicated stubs used by the ARMR in core in order to allow
 * the execution of the patches
 *
 * @see CodeBlock
 */
@Inaccessible
public abstract class CodeImpl {

    /** The cached patched class */
    private Class<?> patchedClass;
    /** The patch rule */
    ArmrPatch patchRule;
    /** The logger service */
    ArmrLogger logger;

    /** Called when the patch is loaded */
    @KeepClassMember
    public void load() throws Throwable {
        // noop
    }
    /** Runs the patch on the given frame ({@code JavaFrame} version) */
    @KeepClassMember
    public void patch(JavaFrame jf) throws Throwable {
        // Both frame variants end up in the Frame overload, so subclasses need only override that
        // one.
        patch((Frame) jf);
    }

    /** Runs the patch on the given frame */
    @KeepClassMember
    public void patch(Frame frame) throws Throwable {
        // nop
    }

    /** Called when the patch is unloaded */
    @KeepClassMember
    public void unload() throws Throwable {
        // nop
    }

    /** Returns the class associated with the current patch */
    @KeepClassMember
    public final Class<?> getPatchedClass() {
        // The class is resolved once and cached; failures are rethrown as NoClassDefFoundError
        // with the cause attached.
        if (patchedClass == null)
            try {
                ClassLoader loader = getClass().getClassLoader();
                String function = patchRule.getFunction().getFunctionName().toString();
                // The function name is split at the first '.' and slashes become dots, so
                // "a/b/C.m" loads "a.b.C".
                patchedClass = loader.loadClass(function.substring(0, function.indexOf('.')).replace('/', '.'));
            } catch (Exception ex) {
                final NoClassDefFoundError ncd = new NoClassDefFoundError(ex.toString());
                ncd.initCause(ex);
                throw ncd;
            }
        return patchedClass;
    }

    /**
     * The value is stored on the rule's app and can be read back with restoreValue.
     */
    @KeepClassMember
    public void saveValue(String key, Object value) {
        ((ArmrAppImpl) patchRule.getApp()).saveValue(key, value);
    }

    @KeepClassMember
    public Object restoreValue(String key) {
        return ((ArmrAppImpl) patchRule.getApp()).restoreValue(key);
    }

}
