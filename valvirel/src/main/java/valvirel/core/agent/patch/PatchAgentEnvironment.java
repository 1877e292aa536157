/*
 * Configures an agent that only applies patch rules. It accepts rules of type PATCH alone and
 * registers no class or field consumers. It installs just the class-loading, user-defined-loader
 * and patch-rule method consumers inherited from AgentEnvironment. Its rule factory hands out an
 * empty rule set for every type and refuses to build any rule. The tainting switches are no-ops,
 * so no taint tracking is started here.
 */
package valvirel.core.agent.patch;

import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;

import java.lang.instrument.Instrumentation;
import java.util.EnumSet;

import valvirel.core.agent.AgentEnvironment;
import valvirel.core.jaf.Action;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleFactory;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.recompiler.ClassConsumer;
import valvirel.core.recompiler.FieldConsumer;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.tainting.TaintSource;

public final class PatchAgentEnvironment extends AgentEnvironment
{
    public PatchAgentEnvironment(Instrumentation inst)
    {
        super(inst);
    }

    /**
     * Adds no set-up of its own; unlike the secure environment, no tainting engine is initialized
     * before the base initialization runs.
     */
    @Override
    protected void init() throws Exception
    {
        super.init();
    }

    @Override
    protected RuleFactory createRuleFactory()
    {
        // Every requested rule set is empty for its type, and createRuleImpl always throws
        // UnsupportedOperationException, so any path that tries to build a rule object through
        // this factory fails.
        return new RuleFactory()
        {
            @Override
            protected RuleSet createRuleSetImpl(RuleType ruleType)
            {
                return RuleSet.empty(ruleType);
            }

            @Override
            protected Rule createRuleImpl(RuleType ruleType, String name, Action action, Rule parent,
                    ArmrActionableRule ar) throws InvalidRuleException
            {
                throw new UnsupportedOperationException("Patch Agent is unable to create a rule.");
            }
        };
    }

    @Override
    protected ClassConsumer[] getClassConsumers()
    {
        return new ClassConsumer[0];
    }

    @Override
    protected FieldConsumer[] getFieldConsumers()
    {
        return new FieldConsumer[0];
    }

    @Override
    protected MethodConsumer[] getMethodConsumers()
    {
        return new MethodConsumer[] {
            getLoadClassConsumer(),
            getLatestUserDefinedLoaderConsumer(),
            getPatchRuleConsumer(),
        };
    }

    @Override
    public boolean supportsArmrRule(ArmrRule rule)
    {
        return rule.getRuleType() == ArmrRuleType.PATCH;
    }

    @Override
    public void setTaintingEnabled(EnumSet<TaintSource> sources)
    {
        // do nothing
    }

    @Override
    public void setTaintingDisabled(EnumSet<TaintSource> sources)
    {
        // do nothing
    }

    @Override
    public String getAgentLabel()
    {
        return "Patch Agent";
    }

    @Override
    public String toString()
    {
        return "Obnonex Patch Agent";
    }
}
