/*
 * Collects the parts of an sql rule and builds an ArmrSqlImpl from them. ArmrSqlValidator2_6 sets
 * the metadata on this builder only after the base validation has run. Each setter overwrites one
 * field and returns the builder for chaining, and only the data input list has a default.
 */
package renlera.java.builder;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrMetadata;
import renlera.api.sql.ArmrSql;
import renlera.api.sql.ArmrSqlInjectionType;
import renlera.api.sql.ArmrSqlVendor;
import renlera.impl.sql.ArmrSqlImpl;

/**
 * Fluent builder for sql rules.
 */
public class ArmrSqlBuilder implements ArmrRuleBuilder<ArmrSql> {

    private ArmrString ruleName;
    private ArmrSqlInjectionType sqlInjectionType;
    private ArmrSqlVendor vendor;
    /**
     * Starts empty; the injection type, vendor and shared parts start null.
     */
    private ArmrList dataInputs = ArmrList.EMPTY;
    private ArmrAction action;
    private ArmrList targetOSList;
    private ArmrMetadata metadata;

    @Override
    public ArmrSql createArmrRule(ArmrString appName) {
        // Passes the current fields, so a rule built before addMetadata carries null metadata.
        return new ArmrSqlImpl(appName, ruleName, sqlInjectionType, vendor, dataInputs, action, targetOSList, metadata);
    }

    @Override
    public ArmrSqlBuilder addRuleName(ArmrString ruleName) {
        this.ruleName = ruleName;
        return this;
    }

    @Override
    public ArmrSqlBuilder addCode(ArmrCode code) {
        // sql rules have no code.
        return this;
    }

    @Override
    public ArmrSqlBuilder addAction(ArmrAction action) {
        this.action = action;
        return this;
    }

    @Override
    public ArmrSqlBuilder addTargetOSList(ArmrList targetOSList) {
        this.targetOSList = targetOSList;
        return this;
    }

    @Override
    public ArmrSqlBuilder addMetadata(ArmrMetadata metadata) {
        this.metadata = metadata;
        return this;
    }

    /**
     * Overwrites the injection type; a later call wins.
     */
    public ArmrSqlBuilder addSqlInjectionType(ArmrSqlInjectionType sqlInjectionType) {
        this.sqlInjectionType = sqlInjectionType;
        return this;
    }

    /**
     * Overwrites the vendor; a later call wins.
     */
    public ArmrSqlBuilder addVendor(ArmrSqlVendor vendor) {
        this.vendor = vendor;
        return this;
    }

    /**
     * Replaces the whole list rather than appending; null overrides the empty default.
     */
    public ArmrSqlBuilder addDataInputs(ArmrList dataInputs) {
        this.dataInputs = dataInputs;
        return this;
    }
}
