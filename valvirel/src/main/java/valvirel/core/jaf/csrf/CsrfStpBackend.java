/*
 * Answers CSRF protection questions for the injector and request checks. Each call fetches the
 * HTTP rule storage from ArmrRules and reads its CSRF section, so no rule state is kept between
 * calls. When no HTTP rule storage exists, each lookup falls back to a fixed default. Protection
 * is off, nothing is whitelisted and only POST is enforced. The header check stays on, single
 * token is off and the token name is the built-in one. verifyCSRFTokens compares a session token
 * with a request token and reports each failure as a CSRFException.
 */
package valvirel.core.jaf.csrf;

import renlera.api.core.ArmrRuleType;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.http.CsrfStpRuleStorage;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.utils.StringUtils;

@Inaccessible
public class CsrfStpBackend {
    /**
     * Messages carried by the CSRFException from verifyCSRFTokens, one per failure case.
     */
    private static final String LOG_MESSAGE_MISSING_SESSION_TOKEN = "Session CSRF token is missing";
    private static final String LOG_MESSAGE_MISSING_REQUEST_TOKEN = "Request CSRF token is missing";
    private static final String LOG_MESSAGE_TOKEN_MISMATCH = "CSRF tokens failed to match";

    /**
     * Compared by isDefaultServlet against the exact runtime class name, so a subclass of that
     * servlet does not match.
     */
    private static final String TOMCAT_DEFAULT_SERVLET = "org.apache.catalina.servlets.DefaultServlet";

    /** The name of the header carrying the request URL. */
    public static final String REQUEST_URL_HEADER_NAME = "X-Obnonex-Request-URL";

    /** The X-Requested-With header name. */
    public static final String X_REQUESTED_WITH_HEADER = "X-Requested-With";

    /** The list of schemes supported by the CSRF injection mechanism. */
    private static final String[] SCHEMES_SUPPORTED = new String[] { "HTTP", "HTTPS" };

    /**
     * Protection counts as on only when HTTP rule storage exists and its CSRF storage is not
     * empty; either missing case gives false.
     */
    public static boolean isRuleEnabled() { 
        HttpRuleStorage ruleStorage = (HttpRuleStorage)ArmrRules.getRulesFor(ArmrRuleType.HTTP);    
        
        if (ruleStorage == null) { 
            return false;
        }

        CsrfStpRuleStorage storage = ruleStorage.getCsrfStpStorage();

        if (storage.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Case-insensitive match against HTTP and HTTPS, so a java.net.URL protocol of "https" passes
     * while "ftp" does not; a null scheme matches nothing because equalsIgnoreCase returns false
     * for null.
     */
    boolean isSchemeSupported(String scheme) {
        for (String supportedScheme : SCHEMES_SUPPORTED) {
            if (supportedScheme.equalsIgnoreCase(scheme)) {
                // in case we have a match, we can immediately return
                return true;
            }
        }

        // a match wasn't found, this scheme isn't supported
        return false;
    }

    /**
     * Logs the CSRF event for the given request URI and applies the
     * defined action.
     */
    public boolean logAndApplyAction(String requestUri) { 
        // With no HTTP rule storage or an empty CSRF storage, nothing is logged and the request is
        // allowed. Otherwise the event is logged before isAllowed() decides, so it is recorded
        // whatever the outcome.
        HttpRuleStorage ruleStorage = (HttpRuleStorage)ArmrRules.getRulesFor(ArmrRuleType.HTTP);    
        
        if (ruleStorage == null) { 
            return true;
        }

        CsrfStpRuleStorage storage = ruleStorage.getCsrfStpStorage();

        if (storage.isEmpty()) { 
            return true;
        }

        storage.logEvent(requestUri);

        return storage.isAllowed();
    }

    /**
     * With no HTTP rule storage nothing is whitelisted, so CSRFInjector keeps injecting for every
     * matching host.
     */
    public boolean isURIWhitelisted(String uri) {
        HttpRuleStorage ruleStorage = (HttpRuleStorage)ArmrRules.getRulesFor(ArmrRuleType.HTTP);    
        
        if (ruleStorage == null) { 
            return false;
        }

        return ruleStorage.getCsrfStpStorage().isURIWhitelisted(uri);
    }

    /**
     * Configured methods take precedence for any name passed in. Otherwise only POST is enforced,
     * so with nothing configured "post" gives true while "GET" or "PUT" give false.
     */
    public boolean isRuleEnforcingProtectionForMethod(String method) {
        HttpRuleStorage ruleStorage = (HttpRuleStorage)ArmrRules.getRulesFor(ArmrRuleType.HTTP);    

        if (ruleStorage != null) {
            CsrfStpRuleStorage storage = ruleStorage.getCsrfStpStorage();
            if (storage.areMethodsConfigured()) {
                return storage.isMethodProtectionEnabled(method);
            }
        }

        // by default have POST request protected
        return CSRFHttpMethod.POST == CSRFHttpMethod.resolve(method);
    }

    /**
     * Defaults to true without HTTP rule storage, so the X-Requested-With check stays on unless
     * the rules turn it off.
     */
    public boolean isValidateXRequestedWithHeaderEnabled() {
        HttpRuleStorage ruleStorage = (HttpRuleStorage)ArmrRules.getRulesFor(ArmrRuleType.HTTP);    
        
        if (ruleStorage == null) { 
            return true;
        }

        return ruleStorage.getCsrfStpStorage().isValidateXRequestedWithHeaderEnabled();
    }

    /**
     * Defaults to false without HTTP rule storage.
     */
    public boolean isSingleTokenEnabled() {
        HttpRuleStorage ruleStorage = (HttpRuleStorage)ArmrRules.getRulesFor(ArmrRuleType.HTTP);    
        
        if (ruleStorage == null) { 
            return false;
        }

        return ruleStorage.getCsrfStpStorage().isSingleTokenEnabled();
    }


    /**
     * Verifies the CSRF tokens against each other.
     */
    public static void verifyCSRFTokens(String sessionCsrfToken, String requestCsrfToken) throws CSRFException {
        // Checks run in a fixed order, so the message names the first problem found. The session
        // token is checked before the request token, and a mismatch is only reported when both are
        // present.
        if (StringUtils.isNullOrEmpty(sessionCsrfToken)) {
            throw new CSRFException(LOG_MESSAGE_MISSING_SESSION_TOKEN);
        }

        if (StringUtils.isNullOrEmpty(requestCsrfToken)) {
            throw new CSRFException(LOG_MESSAGE_MISSING_REQUEST_TOKEN);
        }

        // Exact, case-sensitive comparison, so "abc" against "ABC" throws with the mismatch
        // message.
        if (!requestCsrfToken.equals(sessionCsrfToken)) {
            throw new CSRFException(LOG_MESSAGE_TOKEN_MISMATCH);
        }
    }

    /** Returns the CSRF token name specified by the user, or the default value */
    public String getRequestCSRFTokenName() {
        // CSRFInjector reads this once in its constructor and uses it for both the query parameter
        // and the hidden field name.
        HttpRuleStorage ruleStorage = (HttpRuleStorage)ArmrRules.getRulesFor(ArmrRuleType.HTTP);

        return ruleStorage != null ? ruleStorage.getCsrfStpStorage().getCSRFTokenName() : "_X-CSRF-TOKEN";
    }

    /**
     * A null servlet throws NullPointerException here.
     */
    public boolean isDefaultServlet(Object servlet) {
        return servlet.getClass().getName().equals(TOMCAT_DEFAULT_SERVLET);
    }

}
