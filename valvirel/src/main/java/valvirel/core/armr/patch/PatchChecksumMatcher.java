/*
 * Provides rules that select patches by their checksum list, for a matcher whose key is a single
 * checksum string that the chosen rule tests each patch against.
 */
package valvirel.core.armr.patch;

class PatchChecksumMatcher extends PatchMatcher<String> {

    final static MatcherRule<String> NO_CHECKSUMS = new MatcherRule<String>() {
        @Override
        public boolean match(Patch patch, String key) {
            return patch.getChecksums().isEmpty();
        }
    };

    /**
     * True only when a non-null key begins with one of the patch's checksums; a patch with no
     * checksums never matches.
     */
    final static MatcherRule<String> ANY_CHECKSUM_STARTS_WITH = new MatcherRule<String>() {
        @Override
        public boolean match(Patch patch, String key) {
            if (key == null)
                return false;
            for (String checksum: patch.getChecksums())
                if (key.startsWith(checksum))
                    return true;
            return false;
        }
    };

    private final String checksum;

    PatchChecksumMatcher(String checksum) {
        this.checksum = checksum;
    }

    @Override
    public String getKey() {
        return checksum;
    }
}
