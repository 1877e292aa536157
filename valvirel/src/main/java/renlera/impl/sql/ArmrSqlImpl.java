/*
 * Represents an sql rule as the common actionable-rule data, passed up with the SQL type, plus the
 * rule's injection type, database vendor and data inputs.
 */
package renlera.impl.sql;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;
import renlera.api.sql.ArmrSql;
import renlera.api.sql.ArmrSqlInjectionType;
import renlera.api.sql.ArmrSqlVendor;
import renlera.impl.core.ArmrActionableRuleImpl;

/**
 * An {@code sql} rule.
 */
public final class ArmrSqlImpl extends ArmrActionableRuleImpl implements ArmrSql {

    private final ArmrSqlInjectionType sqlInjectionType;
    private final ArmrSqlVendor vendor;
    /**
     * ArmrSqlValidator2_0 rejects a rule whose data input list is empty.
     */
    private final ArmrList dataInputs;

    public ArmrSqlImpl(ArmrString appName, ArmrString ruleName, ArmrSqlInjectionType sqlInjectionType, ArmrSqlVendor vendor, ArmrList dataInputs, ArmrAction action, ArmrList targetOSList, ArmrMetadata metadata) {
        super(ArmrRuleType.SQL, appName, ruleName, action, targetOSList, metadata);
        this.sqlInjectionType = sqlInjectionType;
        this.vendor = vendor;
        this.dataInputs = dataInputs;
    }

    @Override
    public ArmrSqlInjectionType getSqlInjectionType() {
        return sqlInjectionType;
    }

    @Override
    public ArmrSqlVendor getVendor() {
        return vendor;
    }

    @Override
    public ArmrList getDataInputs() {
        return dataInputs;
    }

    @Override
    protected Object[] ownValues() {
        // The three sql-specific values, in constructor order, are what this rule type adds to
        // those the superclass holds.
        return new Object[]{sqlInjectionType, vendor, dataInputs};
    }
}
