/*
 * Holds the rules of one rule type and, statically, the active set for each type in an array
 * indexed by RuleType ordinal. newRuleSetArray asks RuleFactory for one fresh set per type, so a
 * factory must be installed before this class is initialized. setNewRules swaps in only the sets
 * that differ, running deactivation on the old set and activation on the new one, which log
 * lifecycle events and, for tainted types, turn taint sources off and on in the Environment.
 */
package valvirel.core.jaf;

import drlvm.unsafe.Inaccessible;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.Environment;
import valvirel.core.logging.CefEventType;
import valvirel.core.tainting.TaintSource;

@Inaccessible
public abstract class RuleSet {
    
    public static RuleSet empty( final RuleType ruleType ) {
        // A set that ignores added rules, finds none, is always empty, and equals only itself.
        return new RuleSet() {
            
            @Override
            protected Rule getRule(String parameter) {
                return null;
            }
            
            @Override
            public void addRule(Rule rule) throws InvalidRuleException {
                return;
            }

            @Override
            public boolean isEmpty() {
                return true;
            }
            
            @Override
            public List<? extends Rule> getAllRules() {
                return Collections.emptyList();
            }
            
            @Override
            public boolean equals(Object o) {
                return this == o;
            }
            
            @Override
            public int hashCode() {
                return 0;
            }

            @Override
            public RuleType getRuleType() {
                return ruleType;
            }
            
        };
    }

    private static RuleSet[] ruleSets;

    static {
        ruleSets = RuleSet.newRuleSetArray();
    }

    public static RuleSet[] newRuleSetArray() {
        RuleSet[] rs = new RuleSet[RuleType.CACHED_VALUES.length];
        
        for (RuleType rt : RuleType.CACHED_VALUES) {
            // Each slot is filled at the index of its type's ordinal, so the array length equals
            // the number of rule types.
            rs[rt.ordinal()] = RuleFactory.createRuleSet(rt);
        }
        
        return rs;
    }
    
    public static void setNewRules(Environment environment, RuleSet[] newRuleSets) {
        
        // A null array changes nothing; a non-null one needs a set for every rule type.
        if(newRuleSets == null) 
            return;

        for (RuleType ruleType : RuleType.CACHED_VALUES) {
        
            int idx = ruleType.ordinal();
            
            // Equal sets are skipped, so neither lifecycle logging nor taint toggling runs for an
            // unchanged type.
            if (ruleSets[idx].equals(newRuleSets[idx])) {
                continue;
            }

            // The old set is deactivated before replacement so its taint sources are disabled
            // before the new set enables its own.
            ruleSets[idx].onRulesetDeactivated(environment);
            ruleSets[idx] = newRuleSets[idx];
            ruleSets[idx].onRulesetActivated(environment);
        }
    }

    /**
     * Collects the union of sources named by the TaintedRule members; rules of other classes add
     * nothing.
     */
    private EnumSet<TaintSource> requiredTaintSources() {
        EnumSet<TaintSource> ret = EnumSet.noneOf(TaintSource.class);
        for (Rule r : getAllRules()) {
            if (r instanceof TaintedRule) {
                for (TaintSource ts : ((TaintedRule) r).getTaintSources()) {
                    VMLog.debug(LogCategory.TAINTING, "Enabling taint source: " + ts);
                    ret.add(ts);
                }
            }
        }
        return ret;
    }
    
    public static RuleSet getRuleSet(RuleType rt) {
        return ruleSets[rt.ordinal()];
    }
        
    private void logRuleLinking() {        
        for(Rule r : getAllRules()) {
            if(r == null)
                continue;
            
            r.logRuleLifecycleEvent(CefEventType.LINK_RULE);
        }
    }
    
    private void logRuleCleared() {
        for(Rule r : getAllRules()) {
            if(r == null)
                continue;

            // Unlink is logged before unload for each rule.
            r.logRuleLifecycleEvent(CefEventType.UNLINK_RULE);    
            r.logRuleLifecycleEvent(CefEventType.UNLOAD_RULE);
        }
    }

    public static boolean isEmpty( RuleType ruleType ) {
        return getRuleSet(ruleType).isEmpty();
    }
    
    public static Rule getRule(RuleType ruleType, String parameter) {
        // A null parameter returns null without consulting the set.
        return parameter == null ? null : getRuleSet(ruleType).getRule(parameter);
    }
    
    /**
     * Stops at the first rule that throws; rules added before it stay in the set.
     */
    public final void addAll(Collection<? extends Rule> rules) throws InvalidRuleException {
        for(Rule r: rules)
            addRule(r);
    }

	protected abstract Rule getRule(String parameter);

    public abstract void addRule(Rule rule) throws InvalidRuleException;

    public abstract boolean isEmpty();

    public abstract List<? extends Rule> getAllRules();

    @Override
    public abstract boolean equals( Object o );

    @Override
    public abstract int hashCode();

    protected void onRulesetActivated(Environment environment) {
        logRuleLinking();
        
        // Only XSS_HTML and PATH_TRAVERSAL sets touch tainting, per RuleType.isTainted.
        if (getRuleType().isTainted()) {
            environment.setTaintingEnabled(requiredTaintSources());
        }
    }

    protected void onRulesetDeactivated(Environment environment) {
        logRuleCleared();
        
        if (getRuleType().isTainted()) {
            environment.setTaintingDisabled(requiredTaintSources());
        }
    }

    public abstract RuleType getRuleType();

}
