package valvirel.core.jaf.session;

import renlera.api.core.ArmrRuleType;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.http.HttpRuleStorage;

/**
 * Interface to the Java backend.
 * Contains all constants and type information used to communicate with the java backend.
 */
public class SessionBackend {

    /**
     * The regeneration flag is stored in the session under this name with the value below.
     */
    private static final String SESSION_ID_REGENERATED_ATTRIBUTE_NAME = "_OBNONEX_SESSION_ID_REGENERATED";

    private static final String SESSION_ID_REGENERATED_ATTRIBUTE_VALUE = "TRUE";

    /**
     * Used as a accessor for the backend in the session related code.
     * @return a SessionBackend instance
     */
    public static SessionBackend getBackend() {
        // A fresh instance each call; it holds no state, so callers may not rely on identity.
        return new SessionBackend();
    }

    /**
     * Checks if the HTTP authenticate-session rule is present in the ARMR configuration.
     * @return true if the rule is present, otherwise false
     */
    public boolean isRuleEnabled() {
        // A missing HTTP rule storage counts as the rule being absent.
        HttpRuleStorage rules = (HttpRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.HTTP);
        return rules != null && rules.hasAuthenticateSessionRule();
    }

    /**
     * Constant holding the attribute name used to store the session id regeneration flag in the internal session bean.
     * @return the name of the session id regeneration flag.
     */
    public static String getSessionIdRegeneratedAttributeName() {
        return SESSION_ID_REGENERATED_ATTRIBUTE_NAME;
    }

    /**
     * Constant holding the attribute value used to mark a session as ID regenerated in the internal session bean.
     * @return the value of the session id regeneration flag.
     */
    public static String getSessionIdRegeneratedAttributeValue() {
        return SESSION_ID_REGENERATED_ATTRIBUTE_VALUE;
    }


}
