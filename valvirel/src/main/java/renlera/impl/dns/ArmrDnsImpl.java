/*
 * Holds a dns rule's lookup target together with the common rule data passed to the actionable
 * rule base with the DNS type. The constructor works out once whether the target equals the
 * wildcard, and onAllTargets returns that stored flag. ownValues exposes only the target.
 */
package renlera.impl.dns;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;
import renlera.api.dns.ArmrDns;
import renlera.impl.core.ArmrActionableRuleImpl;
import renlera.java.ArmrPrimitives;

/**
 * A {@code dns} rule: {@code lookup("host")}, or {@code lookup("*")} for every lookup.
 */
public final class ArmrDnsImpl extends ArmrActionableRuleImpl implements ArmrDns {

    /**
     * The lookup target that stands for every target.
     */
    static final ArmrString ALL_TARGETS = ArmrPrimitives.newArmrString("*");

    private final ArmrString lookupTarget;
    private final ArmrBoolean onAllTargets;

    public ArmrDnsImpl(ArmrString appName, ArmrString ruleName, ArmrString lookupTarget, ArmrAction action, ArmrList targetOSList, ArmrMetadata metadata) {
        super(ArmrRuleType.DNS, appName, ruleName, action, targetOSList, metadata);
        this.lookupTarget = lookupTarget;
        // Computed with ALL_TARGETS.equals, so a target of "*" gives TRUE and a host name such as
        // "db.local" gives FALSE.
        this.onAllTargets = ArmrBoolean.valueOf(ALL_TARGETS.equals(lookupTarget));
    }

    @Override
    public ArmrString getLookupTarget() {
        return lookupTarget;
    }

    @Override
    public ArmrBoolean onAllTargets() {
        return onAllTargets;
    }

    @Override
    protected Object[] ownValues() {
        return new Object[]{lookupTarget};
    }
}
