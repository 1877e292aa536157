package valvirel.core.armr.patch;

/**
 * Interface for keeping track of the number of times a patch has been applied.
 */
interface OccurrenceCounter {

    /**
     * Object observes the rule, so it can increment any counters.
     *
     * @param patchToMatchAgainst the patch to reference
     */
    void seenPatch(Patch patchToMatchAgainst);

    /**
     * Whether or not this is the right occurrence that the patch should be applied to.
     *
     * @param patchToMatchAgainst the patch to reference
     * @return true if we should apply this patch
     */
    boolean matchesOccurrence(Patch patchToMatchAgainst);
}
