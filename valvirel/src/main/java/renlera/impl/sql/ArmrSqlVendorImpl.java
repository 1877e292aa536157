/*
 * Holds the database vendor of an sql rule: a name constant and a list of option strings, which is
 * empty when none are given.
 */
package renlera.impl.sql;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.sql.ArmrSqlVendor;

public final class ArmrSqlVendorImpl implements ArmrSqlVendor {

    private final ArmrConstant name;
    private final ArmrList options;

    public ArmrSqlVendorImpl(ArmrConstant name, ArmrList options) {
        this.name = name;
        this.options = options;
    }

    @Override
    public ArmrConstant getName() {
        return name;
    }

    @Override
    public ArmrList getOptions() {
        return options;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ArmrSqlVendorImpl)) {
            return false;
        }
        ArmrSqlVendorImpl that = (ArmrSqlVendorImpl) obj;
        return name.equals(that.name) && options.equals(that.options);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so both must be non-null. The
        // validator ensures this by passing ArmrList.EMPTY when there are no options.
        return 31 * name.hashCode() + options.hashCode();
    }
}
