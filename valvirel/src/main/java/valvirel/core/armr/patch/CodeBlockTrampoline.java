package valvirel.core.armr.patch;

import renlera.api.core.ArmrRule;
import renlera.api.patch.ArmrPatch;

import drlvm.unsafe.Inaccessible;

import java.lang.reflect.Constructor;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.env.KeepClassMember;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.CefSeverity;
import valvirel.core.utils.ReflectionUtils;
import valvirel.core.utils.ThrowableUtils;

/**
 * Dispatches patched guest code to the installed {@link CodeImpl} instances.
 *
 * @see CodeImpl
 * @see KeepClassMember
 */
@Inaccessible
public final class CodeBlockTrampoline {

    /**
     * Only the value "*" enables tracing; any other value leaves it off.
     */
    private static final boolean showCodeExec = "*".equals(Flag.getValue("oceanic.ShowARMRCodeExec"));
    private static final boolean showErrors = Flag.getBoolean("oceanic.ShowARMRErrors");

    /**
     * The CodeImpl currently running on this thread; each run restores the previous value, so
     * nested runs work.
     */
    private static final ThreadLocal<CodeImpl> CURRENT_CODE_IMPL = new ThreadLocal<>();

    // ------------------------------------------------------------------------
    // JUMP TABLE

    /** Stores all the active {@code CodeImpl}s indexed by their patch keys */
    private static volatile JumpTable currentJumpTable = new JumpTable(0, 0);

    /**
     * The installed {@code CodeImpl}s indexed by patch ID, valid for a single
     * timestamp. A key whose timestamp differs from the table's is ignored.
     */
    private static final class JumpTable {
        static final int DEFAULT_CAPACITY = 30;

        final int timestamp;
        final CodeImpl[] patches;

        JumpTable(int size) {
            // The new table gets the current timestamp plus one, which makes every key issued
            // earlier stale.
            this(1 + (currentJumpTable != null ? currentJumpTable.timestamp : 0), size);
        }

        JumpTable(int timestamp, int size) {
            this.timestamp = timestamp;
            this.patches = new CodeImpl[size];
        }

        int size() {
            return patches.length;
        }

        /**
         * The table grows to at least 30 slots and by at least half, keeping its timestamp; e.g.
         * 30 slots grow to 45.
         */
        JumpTable increaseSizeTo(int newActiveSize) {
            if (newActiveSize < DEFAULT_CAPACITY)
                newActiveSize = DEFAULT_CAPACITY;

            int newSize = patches.length;
            newSize += (newSize >> 1);

            if (newSize < newActiveSize)
                newSize = newActiveSize;

            JumpTable newPatches = new JumpTable(timestamp, newSize);
            // Existing slots are copied so installed patches stay at their IDs.
            System.arraycopy(patches, 0, newPatches.patches, 0, patches.length);
            return newPatches;
        }
    }

    // ************************************************************************************************************************************ //
    // GETTERS

    /** Returns the timestamp of the current jump table */
    public static long getCurrentTimeStamp() {
        return currentJumpTable.timestamp;
    }

    // ************************************************************************************************************************************ //
    // END POINTS

    /**
     * The ARMR entry point that patches guest code execution.
     * <p>
     * The patching tables are synchronized only when installing the patches so
     * to improve the concurrency of this method
     *
     * @param frame a snapshot of the activation frame (locals and stack) of the recompiled guest method
     * @param key the patch key holding the timestamp and the patch ID
     *
     * @return the given frame
     */
    @KeepClassMember
    public static FrameImpl patch(FrameImpl frame, long key) throws Throwable {
        // get the new current jump table
        final JumpTable currTable = currentJumpTable;

        if (currTable.timestamp != extractTimestamp(key))
            // the key belongs to an older jump table: ignore the patch
            return frame;

        final CodeImpl[] patches = currTable.patches;
        final int index = extractPatchID(key);
        CodeImpl impl;

        // An empty slot or an out-of-range ID skips the patch without raising an error.
        if (index >= 0 && index < patches.length && null != (impl = patches[index]))
            if (!runPatch(impl, frame))
                // technically, we do not synchronize the jump table. this means that
                // another thread might concurrently write at the same index after the
                // index has been read. however no exception is raised because 'index'
                // is within the bounds of the concurrent jump table.
                patches[index] = null;

        return frame;
    }

    /**
     * Runs the patch of a {@link CodeImpl} object on the given frame.
     *
     * @return {@code false} if the patch failed and must be removed
     */
    private static boolean runPatch(CodeImpl impl, FrameImpl frame) throws Throwable {
        // The previous value is saved so the thread-local is restored even after a nested or
        // failing run.
        CodeImpl checkRef = CURRENT_CODE_IMPL.get();
        CURRENT_CODE_IMPL.set(impl);
        try {
            try {
                if (showCodeExec) showCodeInvoke(impl);
                impl.patch(frame);
            } catch (Throwable th) {
                if (showErrors) showPatchFailure(th);
                impl.logger.logRuleExecutionFailure(impl.patchRule, th.toString(), CefSeverity.VERY_HIGH);
                // A patch that throws itself is logged and disabled, and the guest is not
                // affected.
                return false;
            }
            final Throwable th = FrameImpl.raisedException(frame);
            // An exception the patch raised on purpose through the frame is rethrown into the
            // guest; the patch stays installed.
            if (th != null) throw th;
            return true;
        } finally {
            CURRENT_CODE_IMPL.set(checkRef);
        }
    }

    private static void showCodeInvoke(CodeImpl impl) {
        ConsoleLogger.debug("oceanic.ShowARMRCodeExec", "invoked " + impl.patchRule.getRuleName());
    }

    private static void runLoad(CodeImpl impl) throws Throwable {
        CodeImpl checkRef = CURRENT_CODE_IMPL.get();
        CURRENT_CODE_IMPL.set(impl);
        Throwable th = null;
        try {
            impl.load();
        } catch (Throwable th2) {
            th = th2;
            throw th2;
        } finally {
            CURRENT_CODE_IMPL.set(checkRef);
            // A failed load is logged as a link failure, then the exception is rethrown to
            // installTrampoline.
            if (null != th) {
                if (showErrors) showPatchFailure(th);
                impl.logger.logRuleLinkFailure(impl.patchRule, th.toString(), CefSeverity.VERY_HIGH);
            }
        }
    }

    private static void runUnload(CodeImpl impl) throws Throwable {
        CodeImpl checkRef = CURRENT_CODE_IMPL.get();
        CURRENT_CODE_IMPL.set(impl);
        Throwable th = null;
        try {
            impl.unload();
        } catch (Throwable th2) {
            th = th2;
            throw th2;
        } finally {
            CURRENT_CODE_IMPL.set(checkRef);
            ArmrPatch rule = impl.patchRule;
            // The rule's event limits are cleared whether or not unload succeeds.
            CefEventLimits.clear(rule);

            if (null == th) {
                impl.logger.logRuleUnlink(rule);
            } else {
                if (showErrors) showPatchFailure(th);
                impl.logger.logRuleUnlinkFailure(rule, th.toString());
            }
        }
    }

    static CodeImpl runNewInstance(Class<?> implClass) throws Exception {
        Constructor<?> init = implClass.getDeclaredConstructor(ReflectionUtils.NO_ARGUMENT_TYPES);
        // Generated classes are package-private, so the constructor must be made accessible.
        init.setAccessible(true);
        return (CodeImpl) init.newInstance();
    }

    private static void showPatchFailure(Throwable th) {
        ConsoleLogger.severe("ARMR patch failed with " + th.getClass().getName() + '\n' + ThrowableUtils.toString(th));
    }

    // ************************************************************************************************************************************ //
    // ARMR-JVMTI METHODS

    /**
     * Unloads every installed {@code CodeImpl} and replaces the jump table with
     * an empty one carrying the next timestamp.
     *
     * @param size the size of the new jump table
     */
    static synchronized void updateTimestamp(int size) {
        // Every installed patch is unloaded before the table is replaced; a failed unload does not
        // stop the others.
        final CodeImpl[] patches = currentJumpTable.patches;

        if (null != patches)
            for (CodeImpl impl : patches) {
                if (null != impl)
                    try {
                        runUnload(impl);
                    } catch (Throwable ignored) {
                        // thrown by runUnload()
                    }
            }

        currentJumpTable = new JumpTable(size);
        // IDs start again at 0 under the new timestamp.
        nextPatchID = 0;
    }

    static synchronized Throwable installTrampoline(long key, CodeImpl impl) {
        // A null impl is ignored and reported as no error.
        if (null == impl) return null;

        try {
            // A patch whose load fails is never placed in the table; the load exception is
            // returned to the caller.
            runLoad(impl);
        } catch (Throwable th) {
            return th;
        }

        final CodeImpl[] patches = currentJumpTable.patches;
        final int index = extractPatchID(key);

        if (index < 0 || index >= patches.length) {
            if (BuiltInSelfTest.ARMR.isEnabled())
                BuiltInSelfTest.ARMR.fail("Invalid patch ID '" + index + '\'');
            return null;
        }

        patches[index] = impl;
        return null;
    }

    private static int nextPatchID;

    static synchronized long nextPatchKey() {
        long matchID = nextPatchID;
        final int activeSize = currentJumpTable.size();

        nextPatchID++;
        // The table is grown before the key is built, so the returned ID always fits the current
        // table.
        if (nextPatchID >= activeSize) {
            currentJumpTable = currentJumpTable.increaseSizeTo(nextPatchID + 1);
        }

        // The timestamp goes in the high 32 bits and the ID in the low 32; timestamp 2 with ID 5
        // gives 0x0000000200000005.
        return (long) currentJumpTable.timestamp << 32 | (matchID & 0x00000000FFFFFFFFL);
    }

    private static int extractTimestamp(long key) {
        return (int) (key >> 32);
    }

    private static int extractPatchID(long key) {
        return (int) key;
    }

    // ************************************************************************************************************************************ //
    // CONTEXT

    public static CodeImpl currentCodeImpl() {
        return CURRENT_CODE_IMPL.get();
    }

    public static ClassLoader currentCodeImplLoader() {
        // The first CodeImpl subclass found among the callers decides the loader; null if none is
        // found.
        for (Class theClass : ReflectionUtils.getCallerClasses())
            if (CodeImpl.class.isAssignableFrom(theClass))
                return theClass.getClassLoader();
        return null;
    }

    public static ArmrRule getRule(CodeImpl current) {
        return current.patchRule;
    }

}
