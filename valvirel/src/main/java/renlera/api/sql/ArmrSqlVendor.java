package renlera.api.sql;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;

/**
 * The {@code vendor(mysql, options: ["ansiquotes"])} declaration of an sql rule; {@code any} when
 * the rule has none.
 */
public interface ArmrSqlVendor extends ArmrObject {
    /**
     * The vendor constant, e.g. mysql. getOptions holds strings such as ansiquotes.
     */
    ArmrConstant getName();

    ArmrList getOptions();
}
