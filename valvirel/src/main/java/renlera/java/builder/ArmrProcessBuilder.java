/*
 * Collects the parts of a process rule through chained setters, each of which stores one value and
 * returns the builder. createArmrRule then passes the stored values, together with the given app
 * name, to ArmrProcessImpl. The setters may be called in any order and more than once, and the
 * last call wins.
 */
package renlera.java.builder;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrMetadata;
import renlera.api.process.ArmrProcess;
import renlera.impl.process.ArmrProcessImpl;

public class ArmrProcessBuilder implements ArmrRuleBuilder<ArmrProcess> {

    private ArmrString ruleName;
    /**
     * Starts as ArmrList.EMPTY, so a rule built without addProcessList gets the empty list, while
     * the other fields stay null until they are set.
     */
    private ArmrList processList = ArmrList.EMPTY;

    private ArmrAction action;

    private ArmrList targetOSList;

    private ArmrMetadata metadata;

    @Override
    public ArmrProcess createArmrRule(ArmrString appName) {
        return new ArmrProcessImpl(appName, ruleName, processList, action, targetOSList, metadata);
    }

    @Override
    public ArmrProcessBuilder addRuleName(ArmrString ruleName){
        this.ruleName = ruleName;
        return this;
    }

    @Override
    public ArmrProcessBuilder addCode(ArmrCode code) {
        return null;
    }

    @Override
    public ArmrProcessBuilder addAction(ArmrAction action) {
        this.action = action;
        return this;
    }

    @Override
    public ArmrProcessBuilder addTargetOSList(ArmrList targetOSList){
        this.targetOSList = targetOSList;
        return this;
    }

    @Override
    public ArmrRuleBuilder<ArmrProcess> addMetadata(ArmrMetadata metadata){
        this.metadata = metadata;
        return this;
    }

    public ArmrProcessBuilder addProcessList(ArmrList processList){
        this.processList =processList;
        return this;
    }
}
