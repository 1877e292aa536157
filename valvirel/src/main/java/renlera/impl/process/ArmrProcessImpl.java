/*
 * A process rule that keeps the program list of its execute declaration next to the action, name,
 * target OS list and metadata handled by ArmrActionableRuleImpl. ownValues hands the parent the
 * one field this rule type adds.
 */
package renlera.impl.process;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;
import renlera.api.process.ArmrProcess;
import renlera.impl.core.ArmrActionableRuleImpl;

/**
 * A {@code process} rule: the programs of its {@code execute(...)} declaration.
 */
public final class ArmrProcessImpl extends ArmrActionableRuleImpl implements ArmrProcess {

    private final ArmrList processList;

    public ArmrProcessImpl(ArmrString appName, ArmrString ruleName, ArmrList processList, ArmrAction action, ArmrList targetOSList, ArmrMetadata metadata) {
        super(ArmrRuleType.PROCESS, appName, ruleName, action, targetOSList, metadata);
        this.processList = processList;
    }

    @Override
    public ArmrList getProcessList() {
        return processList;
    }

    @Override
    protected Object[] ownValues() {
        // Only processList; the parent holds the action.
        return new Object[]{processList};
    }
}
