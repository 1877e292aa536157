/*
 * A rule with a parent: a null parent makes the rule its own parent, so getParentRule never
 * returns null. The ARMR name comes from the ARMR rule when given, otherwise from esapiRuleName
 * with no parent, otherwise from the parent's parameter.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

public abstract class RuleWithParent extends BaseRule {
    
    private final Rule parentRule;
    private final String armrRuleName;

    protected RuleWithParent(String esapiRuleName, Action action, Rule parentRule, ArmrActionableRule armrRule) {
        super(esapiRuleName, action, armrRule);
        this.parentRule = validateParentRule(parentRule);
        // Tests the constructor argument, not the field, since the field is already this rule when
        // no parent was passed.
        this.armrRuleName =  armrRule != null ? armrRule.getRuleName().toString() : parentRule == null ? esapiRuleName : parentRule.getParameter();
    } 
    
    @Override
    protected String getArmrRuleName() {
      return armrRuleName;
    }

    private Rule validateParentRule(Rule parentRule) {
    	
    	if( parentRule == null)
    		return this;
    	
        return parentRule;
    }

    public Rule getParentRule() {
        return parentRule;
    }
}
