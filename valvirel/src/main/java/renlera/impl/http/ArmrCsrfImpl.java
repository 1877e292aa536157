/*
 * Holds the validated configuration of a csrf feature: the algorithm named first, and the options
 * list that was checked against that algorithm. Equality and the hash both use these two parts, so
 * two declarations with the same algorithm and the same options compare equal.
 */
package renlera.impl.http;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.http.ArmrCsrf;

public final class ArmrCsrfImpl implements ArmrCsrf {

    private final ArmrConstant algorithm;
    private final ArmrList configMap;

    public ArmrCsrfImpl(ArmrConstant algorithm, ArmrList configMap) {
        this.algorithm = algorithm;
        this.configMap = configMap;
    }

    @Override
    public ArmrConstant getAlgorithm() {
        return algorithm;
    }

    @Override
    public ArmrList getConfigMap() {
        return configMap;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ArmrCsrfImpl)) {
            return false;
        }
        ArmrCsrfImpl that = (ArmrCsrfImpl) obj;
        return algorithm.equals(that.algorithm) && configMap.equals(that.configMap);
    }

    @Override
    public int hashCode() {
        return 31 * algorithm.hashCode() + configMap.hashCode();
    }
}
