package renlera.api.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;

public interface ArmrOpenRedirect extends ArmrObject {
    /**
     * Returns the host list for the open redirect rule.
     */
    ArmrList getHosts();

    /**
     * Returns whether subdomains of the listed hosts are excluded.
     */
    ArmrBoolean shouldExcludeSubdomains();

    /**
     * A parsed configuration map object which stores AST serialized data for server wide configuration
     */
    @Deprecated
    ArmrList getConfigMap();
}
