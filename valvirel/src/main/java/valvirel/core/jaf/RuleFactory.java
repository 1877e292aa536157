/*
 * Static front for a single installed subclass that builds rule sets and rules. install is called
 * once before any static creation method; each of those reads the installed instance through
 * getFactory and calls its abstract implementation. generateRulesFromParameters links the rules
 * made from one ARMR rule by handing the first created rule to each later one as parent.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import valvirel.core.SingletonGuard;
import valvirel.core.config.BuiltInSelfTest;

@Inaccessible
public abstract class RuleFactory {

	private static RuleFactory impl;
	
	public static synchronized void install(RuleFactory impl) {
		// A second install reports through SingletonGuard.onAttemptToSetAgain; the assignment
		// below happens only if that call returns normally.
		if(RuleFactory.impl != null)
			SingletonGuard.onAttemptToSetAgain("RuleFactory is already set");
		
		RuleFactory.impl = impl;
	}
	
	private static RuleFactory getFactory() {
        // Reads the field once so the null check and the return see the same value.
        RuleFactory tmp = impl;
        if (tmp == null)
			SingletonGuard.onNeverInitialized(BuiltInSelfTest.ENVIRONMENT, "RuleFactory is not loaded");

        return tmp;
	}

    protected abstract RuleSet createRuleSetImpl(RuleType ruleType);
    
    static RuleSet createRuleSet(RuleType ruleType) {
        return getFactory().createRuleSetImpl(ruleType);
    }
    
    static List<Rule> generateRulesFromParameter(RuleType ruleType, String parameter, ArmrActionableRule armrRule) throws InvalidRuleException {
        // Wraps the single parameter in a one-element list and converts the ARMR rule's action
        // with Action.fromArmrAction.
        return RuleFactory.generateRulesFromParameters(ruleType, Arrays.asList(new String[] { parameter }), Action.fromArmrAction(armrRule.getAction() ), armrRule);
    }

    static List<Rule> generateRulesFromParameters(RuleType ruleType, List<String> parameters, Action action, ArmrActionableRule armrRule) throws InvalidRuleException {

        List<Rule> rules = new ArrayList<Rule>();
        // The first rule is created with a null parent and then becomes the parent of each later
        // rule: for parameters a, b, c, rule a has no parent and b and c get a; an empty list
        // yields an empty list.
        Rule parentRule = null;

        Iterator<String> parameterIter = parameters.iterator();
        while (parameterIter.hasNext()) {
            Rule rule = createRule(ruleType, parameterIter.next(), action, parentRule, armrRule);
            if (parentRule == null) {
                parentRule = rule;
            }
            rules.add(rule);
        }

        return rules;

    }

    protected abstract Rule createRuleImpl(RuleType ruleType, String parameter, Action action, Rule parentRule, ArmrActionableRule armrRule) throws InvalidRuleException;

    private static Rule createRule(RuleType ruleType, String parameter, Action action, Rule parentRule, ArmrActionableRule armrRule) throws InvalidRuleException {
        return getFactory().createRuleImpl(ruleType, parameter, action, parentRule, armrRule);
    }
}
