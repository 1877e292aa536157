/*
 * Collects the parts of an http rule and builds an ArmrHttpImpl from them. Each setter stores one
 * part, replacing any earlier value, and returns the builder so calls chain. Only the two list
 * fields have defaults; all other parts reach the rule as null unless set. The builder performs no
 * checks on the combination of parts.
 */
package renlera.java.builder;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrMetadata;
import renlera.api.http.ArmrCsrf;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.http.ArmrHttpInjectionType;
import renlera.api.http.ArmrInputValidation;
import renlera.api.http.ArmrOpenRedirect;
import renlera.api.http.ArmrXss;
import renlera.impl.http.ArmrHttpImpl;

/**
 * Fluent builder for http rules.
 */
public class ArmrHttpBuilder implements ArmrRuleBuilder<ArmrHttp> {

    /**
     * The security feature and the csrf, injection, input validation, open redirect and xss parts
     * start null.
     */
    private ArmrString ruleName;
    private ArmrHttpFeaturePattern securityFeature;
    /**
     * Both lists start empty, so an unset list reaches the rule as an empty list rather than null.
     */
    private ArmrList uriValues = ArmrList.EMPTY;
    private ArmrList dataInputs = ArmrList.EMPTY;
    private ArmrCsrf csrfConfiguration;
    private ArmrHttpInjectionType injectionType;
    private ArmrInputValidation inputValidation;
    private ArmrOpenRedirect openRedirectConfiguration;
    private ArmrXss xssConfiguration;
    private ArmrAction action;
    private ArmrList targetOSList;
    private ArmrMetadata metadata;

    @Override
    public ArmrHttp createArmrRule(ArmrString appName) {
        // Passes the fields in the constructor's order as of this call; the builder can be changed
        // and built again.
        return new ArmrHttpImpl(appName, ruleName, securityFeature, uriValues, dataInputs, csrfConfiguration, injectionType, inputValidation, openRedirectConfiguration, xssConfiguration, action, targetOSList, metadata);
    }

    @Override
    public ArmrHttpBuilder addRuleName(ArmrString ruleName) {
        this.ruleName = ruleName;
        return this;
    }

    @Override
    public ArmrHttpBuilder addCode(ArmrCode code) {
        // http rules have no code.
        return this;
    }

    @Override
    public ArmrHttpBuilder addAction(ArmrAction action) {
        this.action = action;
        return this;
    }

    @Override
    public ArmrHttpBuilder addTargetOSList(ArmrList targetOSList) {
        this.targetOSList = targetOSList;
        return this;
    }

    @Override
    public ArmrHttpBuilder addMetadata(ArmrMetadata metadata) {
        this.metadata = metadata;
        return this;
    }

    /**
     * Overwrites the feature; the builder does not tie it to the configuration setters below.
     */
    public ArmrHttpBuilder addSecurityFeature(ArmrHttpFeaturePattern securityFeature) {
        this.securityFeature = securityFeature;
        return this;
    }

    /**
     * Replaces the whole URI list; passing null overrides the empty default.
     */
    public ArmrHttpBuilder addUriValues(ArmrList uriValues) {
        this.uriValues = uriValues;
        return this;
    }

    /**
     * Replaces the whole data input list in the same way.
     */
    public ArmrHttpBuilder addDataInputs(ArmrList dataInputs) {
        this.dataInputs = dataInputs;
        return this;
    }

    /**
     * Each configuration setter keeps only the object from its last call.
     */
    public ArmrHttpBuilder addCsrfConfiguration(ArmrCsrf csrfConfiguration) {
        this.csrfConfiguration = csrfConfiguration;
        return this;
    }

    public ArmrHttpBuilder addInjectionType(ArmrHttpInjectionType injectionType) {
        this.injectionType = injectionType;
        return this;
    }

    public ArmrHttpBuilder addInputValidation(ArmrInputValidation inputValidation) {
        this.inputValidation = inputValidation;
        return this;
    }

    public ArmrHttpBuilder addOpenRedirectConfiguration(ArmrOpenRedirect openRedirectConfiguration) {
        this.openRedirectConfiguration = openRedirectConfiguration;
        return this;
    }

    public ArmrHttpBuilder addXssConfiguration(ArmrXss xssConfiguration) {
        this.xssConfiguration = xssConfiguration;
        return this;
    }
}
