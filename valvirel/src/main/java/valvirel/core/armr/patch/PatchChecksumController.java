package valvirel.core.armr.patch;

import renlera.impl.checksum.ChecksumUtils;

import java.io.PrintWriter;
import java.util.List;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.config.BuildInfo;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.logging.CefSeverity;
import valvirel.core.utils.StringUtils;

/**
 * Manages a class patch table based on the checksum of the target class bytecode.
 */
public class PatchChecksumController {
    /**
     * Log category (used when debugging to VMLog)
     */
    private static final LogCategory LOG_CATEGORY = LogCategory.ARMR;

    /**
     * @see BuildInfo#isDebugBuild()
     */
    private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();

    /**
     * The name of the class being verified
     */
    private final String className;

    /**
     * The class patch table for the class being verified
     */
    private final ClassPatchAccessor patchTable;

    /**
     * The checksum of the class bytecode, or null if it could not be computed
     */
    private final String checksum;

    /**
     * Matcher used to obtain the correct checksums in the checksum matching process
     */
    private final PatchMatcher<String> checksumMatcher;

    /**
     * Interface for reporting information, warning, debugging and error messages
     */
    private final ArmrLogger logger;

    /**
     * Create an object to process patches on a class based on the checksum rules
     *
     * @param className the name of the class
     * @param classBytes the bytecode for the target class being controlled
     * @param patchTable the patch table for the target class
     * @param logger interface for reporting logging messages to users
     */
    PatchChecksumController(String className, byte[] classBytes, ClassPatchAccessor patchTable, ArmrLogger logger) {
        this.className = className;
        this.patchTable = patchTable;
        this.logger = logger;
        // The checksum is null when it cannot be computed, and that switches both methods below to
        // their fallback behaviour.
        this.checksum = computeChecksum(classBytes);
        this.checksumMatcher = new PatchChecksumMatcher(checksum);
    }

    /**
     * Compute checksum for this class file
     */
    private static String computeChecksum(byte[] classBytes) {
        try {
            if (DEBUG_BUILD) {
                // Debug builds also write checksum diagnostics to the VM log.
                return ChecksumUtils.generateChecksumForClassBytes(classBytes, new PrintWriter(VMLog.LOG));
            }
            return ChecksumUtils.generateChecksumForClassBytes(classBytes);
        } catch (Throwable e) {
            VMLog.debug(LOG_CATEGORY, "Problem occurred while computing checksum");
            VMLog.debug(LOG_CATEGORY, e);
            return null;
        }
    }

    /**
     * Return the patch rules to apply: those with no checksums, and, if a checksum was computed,
     * those with a checksum matching it.
     *
     * @return all patch rules which match the current checksum, or are not blocked by checksums
     */
    ClassPatchAccessor getPatchesToApplyByChecksum() {
        // With no checksum, only rules that list no checksums are applied.
        if (checksum == null) {
            checksumMatcher.withAnyOf(PatchChecksumMatcher.NO_CHECKSUMS);
        } else {
            // Otherwise a rule applies if it lists no checksums or if any of its checksums is a
            // prefix of the computed one.
            checksumMatcher.withAnyOf(PatchChecksumMatcher.NO_CHECKSUMS, PatchChecksumMatcher.ANY_CHECKSUM_STARTS_WITH);
        }
        return patchTable.filter(checksumMatcher);
    }

    /**
     * Logs all patches which were not linked because of a checksum mismatch, or an exception in the compute checksum method.
     */
    void logNonLinkedPatches() {
        // Log every single rule not linked, as a checksum was not generated
        if (checksum == null) {
            // Rules whose checksums cannot be checked are logged as link failures at high
            // severity.
            checksumMatcher.withNoneOf(PatchChecksumMatcher.NO_CHECKSUMS);
            for (Patch p : patchTable.filter(checksumMatcher).getAllPatches()) {
                logger.logRuleLinkFailure(p.getArmrPatchRef(), "an internal problem occurred while computing the checksum", CefSeverity.HIGH);
            }
        // Log all rules with checksums which do not match the current checksum for that class
        } else {
            // The negation of the filter used in getPatchesToApplyByChecksum, so every rule ends
            // up either applied or logged.
            checksumMatcher.withNoneOf(PatchChecksumMatcher.NO_CHECKSUMS, PatchChecksumMatcher.ANY_CHECKSUM_STARTS_WITH);
            for (Patch p : patchTable.filter(checksumMatcher).getAllPatches()) {
                List<String> checksums = StringUtils.surroundEach(p.getChecksums(), "\"");
                String msg = "none of the configured checksums [" + StringUtils.join(checksums, ", ") + "] match the computed checksum \"" + this.checksum + "\" for class " + this.className;
                logger.logRuleLinkSkipped(p.getArmrPatchRef(), msg);
            }
        }
    }
}
