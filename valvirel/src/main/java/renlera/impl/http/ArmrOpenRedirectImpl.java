/*
 * Holds an open-redirect declaration: the allowed hosts, whether subdomains are excluded, and the
 * validated options list from which ArmrHttpFeatureValidator derives that flag. An empty hosts
 * list stands for every host.
 */
package renlera.impl.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.http.ArmrOpenRedirect;

public final class ArmrOpenRedirectImpl implements ArmrOpenRedirect {

    private final ArmrList hosts;
    private final ArmrBoolean excludeSubdomains;
    private final ArmrList configMap;

    public ArmrOpenRedirectImpl(ArmrList hosts, ArmrBoolean excludeSubdomains, ArmrList configMap) {
        this.hosts = hosts;
        this.excludeSubdomains = excludeSubdomains;
        this.configMap = configMap;
    }

    @Override
    public ArmrList getHosts() {
        return hosts;
    }

    @Override
    public ArmrBoolean shouldExcludeSubdomains() {
        // This is TRUE only when the options hold exclude: subdomains. The value is computed once
        // during validation and stored here.
        return excludeSubdomains;
    }

    @Override
    @Deprecated
    public ArmrList getConfigMap() {
        return configMap;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ArmrOpenRedirectImpl)) {
            return false;
        }
        ArmrOpenRedirectImpl that = (ArmrOpenRedirectImpl) obj;
        return hosts.equals(that.hosts) && configMap.equals(that.configMap);
    }

    @Override
    public int hashCode() {
        // Combines the two hashes as 31 * hosts + options, using the same fields that equals
        // compares.
        return 31 * hosts.hashCode() + configMap.hashCode();
    }
}
