/*
 * Tracks which patches have been applied (active) and which were withheld because another patch
 * already took the event (suppressed). It logs each patch's first link and, at the end, each
 * skipped patch. Both sets are created lazily and stay null until first needed. An optional
 * occurrences controller is wired in both directions so that skip logging can defer to its
 * occurrence counts.
 */
package valvirel.core.armr.patch;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.armr.ArmrLogger;

public class PatchController {
    private HashSet<Patch> activePatches;
    private HashSet<Patch> suppressedPatches;
    private PatchOccurrencesController occurrencesController;
    private final ArmrLogger logger;

    public PatchController(ArmrLogger logger) {
        this.logger = logger;
    }

    public void registerOccurrencesController(PatchOccurrencesController occurrencesController) {
        this.occurrencesController = occurrencesController;
        occurrencesController.registerController(this);
    }

    /**
     * A patch is recorded as suppressed only once some patch is active and this one is not, so
     * nothing is recorded before the first markApplied call.
     */
    public void markSuppressedPatch(Patch patch, boolean canBeSuppressed) {
        if (!canBeSuppressed)
            return;
        if (activePatches != null  && !activePatches.contains(patch)) {
            if (suppressedPatches == null)
                suppressedPatches = new HashSet<Patch>();
            suppressedPatches.add(patch);
        }
    }

    public void markApplied(Patch patch) {
        if (activePatches == null)
            activePatches = new HashSet<Patch>();
        // The link is logged only the first time a patch is applied, and applying a patch also
        // withdraws any earlier suppression of it.
        if (!activePatches.contains(patch)) {
            logger.logRuleLink(patch.getArmrPatchRef());
        }
        activePatches.add(patch);
        if (suppressedPatches != null)
            suppressedPatches.remove(patch);
    }

    public void logNonLinkedPatches() {
        for(Patch patch: getSuppressedPatches()) {
            // A patch whose counter shows every occurrence above the count is left to the
            // occurrences controller's own log. A patch without a counter is reported there as
            // within bounds, so it is logged here.
            if (occurrencesController == null || !occurrencesController.isPatchOutOfCounterBounds(patch)) {
                logger.logRuleLinkSkipped(patch.getArmrPatchRef(), "suppressing patch since other patches have already consumed the event");
            }
        }
        if (occurrencesController != null)
            occurrencesController.logNonLinkedPatches();
    }

    public boolean isPatchActive(Patch patch) {
        return activePatches == null ? false : activePatches.contains(patch);
    }

    public Set<Patch> getSuppressedPatches() {
        if (suppressedPatches == null)
            return Collections.emptySet();
        return Collections.unmodifiableSet(suppressedPatches);
    }

    public Set<Patch> getActivePatches() {
        if (activePatches == null)
            return Collections.emptySet();
        return Collections.unmodifiableSet(activePatches);
    }
}
