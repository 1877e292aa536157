/*
 * Base for patch filters. A subclass supplies a key, the with methods install one combined rule,
 * and matches tests each patch against that rule with the key. Each with call replaces the
 * previous rule, and without any such call matches returns false.
 */
package valvirel.core.armr.patch;

public abstract class PatchMatcher<KEY> {
    private MatcherRule<KEY> type;

    public final PatchMatcher<KEY> withAnyOf(final MatcherRule<KEY>... matcherRules) {
        // Acts like a (if.. then.. || if2.. then.. || ...) expression
        type = new MatcherRule<KEY>() {
            @Override
            public boolean match(Patch patch, KEY key) {
                // A null rule array never matches, and an empty array also returns false.
                if (matcherRules == null)
                    return false;
                for (MatcherRule<KEY> matcherRuleInner: matcherRules)
                    if (matcherRuleInner.match(patch, key))
                        return true;
                return false;
            }
        };
        return this;
    }

    public final PatchMatcher<KEY> withNoneOf(final MatcherRule<KEY>... matcherRules) {
        // Acts like !(if.. then.. || if2.. then.. || ...) expression
        type = new MatcherRule<KEY>() {
            // This initializer runs while the anonymous rule is built and briefly sets type to the
            // any-of rule; the enclosing assignment then replaces type with this negating rule.
            private MatcherRule<KEY> withAnyOfExpression = PatchMatcher.this.withAnyOf(matcherRules).type;
            @Override
            public boolean match(Patch patch, KEY key) {
                return !withAnyOfExpression.match(patch, key);
            }
        };
        return this;
    }

    public boolean matches(final Patch patch) {
        if (type == null)
            return false;
        return type.match(patch, getKey());
    }

    protected abstract KEY getKey();
}
