/*
 * Implements the DeserialTrampoline hooks that the rewritten call sites invoke. The pre-hooks of
 * readObject and readUnshared enter the backend's deserialization boundary, and the matching
 * post-hooks exit it in a finally block on both the returning and the throwing path. Successful
 * results of these and of the string reads are marked tainted. The ObjectInputStream constructor
 * hook wraps the stream for byte counting, and the remaining hooks forward access, hashCode and
 * sleep checks to the backend.
 */
package valvirel.core.deserial;

import java.io.InputStream;
import java.io.ObjectInputStream;

import valvirel.core.env.Environment;
import valvirel.core.jaf.deserial.DeserialAccessController;
import valvirel.core.jaf.deserial.DeserialBackend;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.trampolines.DeserialTrampoline;

public final class DeserialTrampolineImpl extends DeserialTrampoline {
    private static final Tainter deserializationTainter = new Tainter(TaintSource.JAVA_DESERIALIZATION);

    private static final DeserialBackend BACKEND = DeserialBackend.getBackend();

    private static DeserialBackend getDeserialBackend() {
        return BACKEND;
    }

    @Override
    public void pauseDetection(String reason) {
        BACKEND.pauseDeEscalation(reason);
    }

    @Override
    public void resumeDetection(String reason) {
        BACKEND.resumeDeEscalation(reason);
    }

    /**
     * The null return is popped by the injected code at the call site.
     */
    @Override
    protected Object readObjectImpl(ObjectInputStream instance) {
        getDeserialBackend().boundaryEntered();
        return null;
    }

    @Override
    protected Object readUnsharedImpl(ObjectInputStream instance) {
        getDeserialBackend().boundaryEntered();
        return null;
    }

    /**
     * The stream is wrapped so that the bytes read while deserializing are counted.
     */
    @Override
    protected InputStream java_io_ObjectInputStreamImpl(InputStream instance) {
        return new DeserialFilterInputStream(instance, BACKEND);
    }

    // Finds the latest class loader on the call stack that is not an agent
    // loader, used in place of OIS.latestUserDefinedLoader
    static final class ClassContext extends SecurityManager {
        /**
         * getClassContext lists the classes on the current call stack, innermost first. The first
         * class with a non-null loader that fails isObnonexLoader and is neither a magic accessor
         * nor a VM anonymous class supplies the result; null is returned when none qualifies.
         */
        ClassLoader latestUserDefinedLoader() {
            Class<?>[] ctx = super.getClassContext();

            if (ctx != null) {
                Environment env = Environment.getEnvironment();
                Recompiler rc = Recompiler.getRecompiler();

                for (Class<?> cc : ctx) {
                    if (cc != null) {
                        ClassLoader cl = cc.getClassLoader();
                        if (cl != null
                            && !env.isObnonexLoader(cl)
                            && !rc.isMagicAccessorClass(cc)
                            && !rc.isVMAnonymousClass(cc)) {
                            return cl;
                        }
                    }
                }
            }

            return null;
        }
    }

    /**
     * Created on first use by latestUserDefinedLoaderImpl and reused afterwards.
     */
    private static ClassContext classContext;

    /**
     * Rethrows a failure of the original call; otherwise keeps its result unless isObnonexLoader
     * holds for it, in which case the call stack is searched for another loader, which may yield
     * null.
     */
    protected ClassLoader latestUserDefinedLoaderImpl(
                              Throwable throwable, ClassLoader result) throws Throwable {
        if (throwable != null) throw throwable;
        if (Environment.getEnvironment().isObnonexLoader(result)) {
            if (classContext == null) {
                classContext = new ClassContext();
            }
            result = classContext.latestUserDefinedLoader();
        }
        return result;
    }

    @Override
    protected Object readObjectImpl(Throwable throwable,
                                    Object result,
                                    ObjectInputStream instance) throws Throwable {
        // Only a successful result is tainted, and the boundary is exited whether the result is
        // returned or the throwable is rethrown.
        try {
            if (throwable == null) {
                return deserializationTainter.setTainted(result);
            } else {
                throw throwable;
            }
        } finally {
            getDeserialBackend().boundaryExited();
        }
    }

    @Override
    protected Object readUnsharedImpl(Throwable throwable,
                                      Object result,
                                      ObjectInputStream instance) throws Throwable {
        try {
            if (throwable == null) {
                return deserializationTainter.setTainted(result);
            } else {
                throw throwable;
            }
        } finally {
            getDeserialBackend().boundaryExited();
        }
    }

    @Override
    protected String readLongUTFImpl(Throwable throwable,
            String result, ObjectInputStream instance) throws Throwable {

        // Either returns the string marked tainted or rethrows the original exception; no boundary
        // is touched, because readLongUTF has no pre-hook.
        if (throwable == null) {
            return deserializationTainter.setTainted(result);
        } else {
            throw throwable;
        }
    }

    @Override
    protected String readLineImpl(Throwable throwable,
            String result, ObjectInputStream instance) throws Throwable {

        if (throwable == null) {
            return deserializationTainter.setTainted(result);
        } else {
            throw throwable;
        }
    }

    @Override
    protected String readStringImpl(Throwable throwable,
            String result, ObjectInputStream instance, boolean unshared) throws Throwable {

        // The unshared flag of the hooked readString(Z) call is passed in but does not change the
        // handling.
        if (throwable == null) {
            return deserializationTainter.setTainted(result);
        } else {
            throw throwable;
        }
    }

    @Override
    protected String readTypeStringImpl(Throwable throwable,
            String result, ObjectInputStream instance) throws Throwable {

        if (throwable == null) {
            return deserializationTainter.setTainted(result);
        } else {
            throw throwable;
        }
    }

    @Override
    protected String readUTFImpl(Throwable throwable,
            String result, ObjectInputStream instance) throws Throwable {

        if (throwable == null) {
            return deserializationTainter.setTainted(result);
        } else {
            throw throwable;
        }
    }

    @Override
    protected void hashCodeInvoked(String className) {
        getDeserialBackend().hashCodeInvoked(className);
    }

    @Override
    protected void checkAccess(String target) {
        DeserialHandle.checkAccess(target);
    }

    @Override
    protected void sleepImpl(long millis, int nanos) {
        // Only millis decides whether the sleep is allowed; nanos is not checked, and an allowed
        // sleep returns without consulting the backend.
        DeserialHandle.checkAccess("java.lang.Thread.sleep()",
                DeserialAccessController.isSleepAllowed(millis));
    }
}
