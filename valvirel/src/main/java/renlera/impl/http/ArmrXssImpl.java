/*
 * Wraps the options list of an xss declaration after XssOptions has checked it. Equality and the
 * hash depend only on that list.
 */
package renlera.impl.http;

import renlera.api.ArmrList;
import renlera.api.http.ArmrXss;

public final class ArmrXssImpl implements ArmrXss {

    private final ArmrList configMap;

    public ArmrXssImpl(ArmrList configMap) {
        this.configMap = configMap;
    }

    @Override
    public ArmrList getConfigMap() {
        return configMap;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ArmrXssImpl && configMap.equals(((ArmrXssImpl) obj).configMap);
    }

    @Override
    public int hashCode() {
        return configMap.hashCode();
    }
}
