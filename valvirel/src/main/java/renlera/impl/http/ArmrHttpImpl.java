/*
 * Holds a validated http rule. The superclass gets the fixed rule type HTTP together with the
 * shared name, action, target OS and metadata. This class keeps the URIs, the data inputs and one
 * field for the part of each security feature. Only the chosen feature's part is filled for a
 * given rule. The getters return the references exactly as they were passed in.
 */
package renlera.impl.http;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;
import renlera.api.http.ArmrCsrf;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.http.ArmrHttpInjectionType;
import renlera.api.http.ArmrInputValidation;
import renlera.api.http.ArmrOpenRedirect;
import renlera.api.http.ArmrXss;
import renlera.impl.core.ArmrActionableRuleImpl;

/**
 * An {@code http} rule; it configures one security feature, the parts of the others are null.
 */
public final class ArmrHttpImpl extends ArmrActionableRuleImpl implements ArmrHttp {

    private final ArmrHttpFeaturePattern securityFeature;
    private final ArmrList uriValues;
    private final ArmrList dataInputs;
    private final ArmrCsrf csrfConfiguration;
    private final ArmrHttpInjectionType injectionType;
    private final ArmrInputValidation inputValidation;
    private final ArmrOpenRedirect openRedirectConfiguration;
    private final ArmrXss xssConfiguration;

    public ArmrHttpImpl(ArmrString appName, ArmrString ruleName, ArmrHttpFeaturePattern securityFeature, ArmrList uriValues, ArmrList dataInputs, ArmrCsrf csrfConfiguration, ArmrHttpInjectionType injectionType, ArmrInputValidation inputValidation, ArmrOpenRedirect openRedirectConfiguration, ArmrXss xssConfiguration, ArmrAction action, ArmrList targetOSList, ArmrMetadata metadata) {
        // The rule type is fixed here, so this constructor can't produce an http rule tagged with
        // another type.
        super(ArmrRuleType.HTTP, appName, ruleName, action, targetOSList, metadata);
        this.securityFeature = securityFeature;
        this.uriValues = uriValues;
        this.dataInputs = dataInputs;
        this.csrfConfiguration = csrfConfiguration;
        this.injectionType = injectionType;
        this.inputValidation = inputValidation;
        this.openRedirectConfiguration = openRedirectConfiguration;
        this.xssConfiguration = xssConfiguration;
    }

    @Override
    public ArmrHttpFeaturePattern getSecurityFeature() {
        return securityFeature;
    }

    @Override
    public ArmrList getUriValues() {
        return uriValues;
    }

    @Override
    public ArmrList getDataInputs() {
        return dataInputs;
    }

    @Override
    public ArmrCsrf getCsrfConfiguration() {
        return csrfConfiguration;
    }

    @Override
    public ArmrHttpInjectionType getInjectionType() {
        return injectionType;
    }

    @Override
    public ArmrInputValidation getInputValidation() {
        return inputValidation;
    }

    @Override
    public ArmrOpenRedirect getOpenRedirectConfiguration() {
        return openRedirectConfiguration;
    }

    @Override
    public ArmrXss getXssConfiguration() {
        return xssConfiguration;
    }

    @Override
    protected Object[] ownValues() {
        // Builds a new array on each call, holding all eight http fields in declaration order,
        // including the ones that are null. The shared fields go to the superclass constructor
        // instead.
        return new Object[]{securityFeature, uriValues, dataInputs, csrfConfiguration, injectionType, inputValidation, openRedirectConfiguration, xssConfiguration};
    }
}
