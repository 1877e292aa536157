package renlera.api.http;

import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

/**
 * Represents an {@code http} rule. It configures one security feature; the getters of the other
 * features return null.
 */
public interface ArmrHttp extends ArmrActionableRule, ArmrDataInputsRule {
    /**
     * Tells which single feature getter below returns a value; for this rule the others return
     * null.
     */
    ArmrHttpFeaturePattern getSecurityFeature();

    ArmrCsrf getCsrfConfiguration();

    ArmrHttpInjectionType getInjectionType();

    ArmrInputValidation getInputValidation();

    ArmrOpenRedirect getOpenRedirectConfiguration();

    /**
     * Returns the URIs of the {@code request} declaration; empty for all URIs.
     */
    ArmrList getUriValues();

    ArmrXss getXssConfiguration();
}
