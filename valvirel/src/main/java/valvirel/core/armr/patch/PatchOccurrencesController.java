/*
 * Counts how often each occurrence-limited patch has been seen and answers whether the current
 * count is one of that patch's listed occurrences. Counters are created up front for every stored
 * patch that lists occurrences. Patches without occurrences bypass counting and always match. A
 * patch controller must be registered before logNonLinkedPatches, which reports inactive patches
 * whose smallest occurrence exceeds the final count.
 */
package valvirel.core.armr.patch;

import java.util.Arrays;
import java.util.HashMap;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.config.VMLog;

public class PatchOccurrencesController implements OccurrenceCounter {
    private final HashMap<Patch, Counter> occurrenceCounters;
    private PatchController patchController;
    private final ArmrLogger logger;

    PatchOccurrencesController(ClassPatchAccessor patchStorage, ArmrLogger logger) {
        this.logger = logger;
        occurrenceCounters = new HashMap<Patch, Counter>();

        // register occurrence patches
        final PatchMatcher<int[]> patchMatcher = new PatchOccurrencesMatcher(null);
        // HAS_OCCURRENCES ignores the matcher key, so a null key is passed.
        patchMatcher.withAnyOf(PatchOccurrencesMatcher.HAS_OCCURRENCES);
        for(Patch patch: patchStorage.filter(
                patchMatcher).getAllPatches())
            occurrenceCounters.put(patch, new Counter());
    }

    void registerController(PatchController patchController) {
        this.patchController = patchController;
    }

    public void seenPatch(Patch patch) {
        // Patches without occurrences are not counted; a patch with occurrences but no counter
        // trips an assertion and is ignored.
        if (patch.getOccurrences().length == 0) {
            return;
        }
        Counter count = occurrenceCounters.get(patch);
        if (count == null) {
            // hit upon an invalid state
            VMLog.__assert(false, "Should not happen!! how come patch " + patch +
                    " is not registered with the counters??");
            return;
        }
        count.increment();
    }

    public boolean matchesOccurrence(Patch patch) {
        if (patch.getOccurrences().length == 0)
            return true;

        Counter count = occurrenceCounters.get(patch);
        if (count == null) {
            // hit upon an invalid state
            VMLog.__assert(false, "Should not happen!! how come patch " + patch +
                    " is not registered with the counters??");
            // An unregistered patch trips an assertion and is treated as matching.
            return true;
        }
        // With occurrences [2, 4], the count after two seenPatch calls is 2 and matches; after
        // three calls it is 3 and does not.
        return patch.containsOccurrence(count.getCount());
    }

    private class Counter {
        private int count = 0;

        public void increment() {
            count++;
        }

        public int getCount() {
            return count;
        }
    }

    public void logNonLinkedPatches() {
        if (patchController == null) {
            VMLog.__assert(false, "Bad developer!! you need to register a patch controller for this to work properly");
            return;
        }
        for(Patch patch: occurrenceCounters.keySet()) {
            if (patchController.isPatchActive(patch))
                continue;
            Counter counter = occurrenceCounters.get(patch);
            // Logs when every occurrence lies above the count, for example occurrences [5, 7] with
            // a count of 3.
            if (!patch.containsOccurrencesLessThanOrEqualTo(counter.getCount())) {
                logger.logRuleLinkSkipped(patch.getArmrPatchRef(), "occurrences " +
                        Arrays.toString(patch.getOccurrences()) + " exceed the " +
                        "maximum occurrence count " + counter.getCount());
            }
        }
    }

    /**
     * Checks whether the patch's occurrence counter is out of bounds,
     * i.e. none of its occurrences is less than or equal to the count.
     *
     * @return false if patch is within bounds
     */
    public boolean isPatchOutOfCounterBounds(Patch pi) {
        Counter c = occurrenceCounters.get(pi);
        if (c == null) {
            VMLog.__assert(false, "Shouldn't be here - patch does not have a counter?? Who is calling this?");
            // A missing counter trips an assertion and reports the patch as within bounds.
            return false;
        }
        return !pi.containsOccurrencesLessThanOrEqualTo(c.getCount());
    }
}
