/*
 * Holds the outcome of compiling a patch: either the shared FAILED instance, marked as having
 * compilation errors with key 0, or a success that wraps the patch key. Instances are immutable.
 */
package valvirel.core.armr.patch;

/**
 * Result of compiling a patch: either {@link #FAILED} or the key of the installed patch.
 */
public class CompileResult {

    // ************************************************************************************************************************************ //
    // CONSTANTS

    public static final CompileResult FAILED = new CompileResult(true, 0);

    // ************************************************************************************************************************************ //
    // MEMBERS

    private final boolean hasCompilationErrors;
    /**
     * Meaningless when hasCompilationErrors is true.
     */
    private final long patchKey;

    // ************************************************************************************************************************************ //
    // CONSTRUCTION

    public CompileResult(long patchKey) {
        // The public constructor always yields a success; failures are represented by FAILED.
        this(false, patchKey);
    }

    private CompileResult(boolean hasCompilationErrors, long patchKey) {
        this.hasCompilationErrors = hasCompilationErrors;
        this.patchKey = patchKey;
    }

    // ************************************************************************************************************************************ //
    // GETTERS

    public boolean hasCompilationErrors() {
        return hasCompilationErrors;
    }

    public long getPatchKey() {
        return patchKey;
    }

    // ************************************************************************************************************************************ //
    // DISPLAY

    @Override
    public String toString() {
        // Prints "FAILED" or, for a key of 42, "SUCCESS with key=42".
        return hasCompilationErrors ? "FAILED" : "SUCCESS with key=" + patchKey;
    }

}
