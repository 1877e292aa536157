package valvirel.core.armr.patch;

class PatchOccurrencesMatcher extends PatchMatcher<int[]> {

    /**
     * The key is not consulted; only the patch's own occurrence list matters.
     */
    final static MatcherRule<int[]> HAS_OCCURRENCES = new MatcherRule<int[]>() {
        @Override
        public boolean match(Patch patch, int[] key) {
            return patch.getOccurrences().length != 0;
        }
    };

    private final int[] occurrences;

    @Override
    protected int[] getKey() {
        return occurrences;
    }

    PatchOccurrencesMatcher(int[] occurrences) {
        this.occurrences = occurrences;
    }
}
