package renlera.api.sql;

import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

/**
 * Represents an {@code sql} rule.
 */
public interface ArmrSql extends ArmrActionableRule, ArmrDataInputsRule {
    /**
     * Which injection attempts the rule acts on and whether provided queries are permitted.
     */
    ArmrSqlInjectionType getSqlInjectionType();

    ArmrSqlVendor getVendor();
}
