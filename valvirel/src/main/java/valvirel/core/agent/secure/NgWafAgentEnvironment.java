/*
 * Reuses the whole secure agent set-up and changes only which incoming rules are accepted: PATCH
 * and HTTP rule types pass supportsArmrRule, and every other type is rejected, including socket
 * rules the parent would accept.
 */
package valvirel.core.agent.secure;

import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;

import java.lang.instrument.Instrumentation;

public class NgWafAgentEnvironment extends SecureAgentEnvironment
{
    public NgWafAgentEnvironment(Instrumentation inst)
    {
        super(inst);
    }

    @Override
    public boolean supportsArmrRule(ArmrRule rule)
    {
        ArmrRuleType ruleType = rule.getRuleType();

        return ruleType == ArmrRuleType.PATCH || ruleType == ArmrRuleType.HTTP;
    }

    @Override
    public String getAgentLabel()
    {
        return "NgWaf Agent";
    }

    @Override
    public String toString()
    {
        return "Obnonex NgWaf Agent";
    }
}
