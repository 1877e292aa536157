/*
 * Decides whether a POST request's Origin or Referer header matches the request's own host, as a
 * CSRF origin check. hasValidOrigin is the entry point and returns true, meaning the request may
 * proceed, unless all of these hold: HTTP rules are loaded, the method is POST, a session exists,
 * and the current URI is configured for origin validation. When always-allowed hosts are
 * configured, a source header that names one of them allows the request at once. Otherwise, the
 * source values are compared with the Host and X-Forwarded-Host headers after ports are stripped.
 * A missing source or a mismatch is logged through the CSRF rule storage, and its isAllowed
 * verdict becomes the result.
 */
package valvirel.core.servlet;

import renlera.api.core.ArmrRuleType;

import drlvm.unsafe.Inaccessible;

import valvirel.core.access.CookieAccess;
import valvirel.core.access.ServletRequestAccess;
import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.http.CsrfRuleStorage;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.jaf.csrf.CSRFHttpMethod;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.DomainNameUtils;

@Inaccessible
class CSRFOriginsHandle
{
    /**
     * When the user set the session cookie name, a request counts as having a session only if it
     * carries that cookie. Otherwise the container's existing session is checked.
     */
    private static final boolean IS_SESSION_COOKIE_SPECIFIED_BY_USER = Flag.isSpecifiedByUser("oceanic.SessionCookieName");
    private static final String SESSION_COOKIE_NAME = Flag.getValue("oceanic.SessionCookieName");
    /**
     * Order matters here: each index in the sources arrays built below matches the header at the
     * same index, so Origin sits at index 0 and Referer at index 1.
     */
    private static final String[] SOURCE_HEADERS = { "Origin", "Referer" };
    private static final String[] TARGET_HEADERS = { "Host", "X-Forwarded-Host" };

    private boolean hasSession(Object request)
    {
        if(IS_SESSION_COOKIE_SPECIFIED_BY_USER)
            return null != CookieAccess.getCookieValue(ServletRequestAccess.get().getCookies(request), SESSION_COOKIE_NAME);
        return CsrfStpHandle.getSession(request) != null;
    }

    private boolean isSupportedHttpMethod(String method)
    {
        // The comparison ignores case, so "post" also passes. A null method gives false, which
        // makes hasValidOrigin allow the request.
        return CSRFHttpMethod.POST.name().equalsIgnoreCase(method);
    }

    public boolean hasCSRFOriginValidationFailed()
    {
        return ServletServiceEvent.hasCSRFOriginValidationFailed();
    }

    boolean hasValidOrigin(Object request,String method)
    {
        HttpRuleStorage storage = (HttpRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.HTTP);

        // All HTTP traffic for applications not protected or not using HTTP Sessions always allowed
        if((null == storage) || !isSupportedHttpMethod(method) || !hasSession(request)) return true;

        // Page not protected always allowed
        if(!storage.shouldValidateUriCSRFOrigins(ServletServiceEvent.getCurrentHttpRequestURI())) return true;

        try
        {
            CsrfRuleStorage csrfStorage = storage.getCsrfStorage();
            // With allowed hosts configured, the source headers are read once in
            // validateWithAllowedHosts and handed on, so they are not read a second time.
            if(csrfStorage.hasAlwaysAllowedHosts())
            {
                // Only check against host headers if not specifically allowed
                String[] sources = validateWithAllowedHosts(request, csrfStorage);
                // A null result means a source header matched an allowed host, so the host headers
                // are never consulted.
                return (null == sources) ? true : validateWithHostHeaders(csrfStorage, request, sources);
            } else
            {
                return validateWithHostHeaders(csrfStorage, request);
            }
        } catch(Throwable throwable)
        {
            // Any failure while checking is reported to the servlet self-test when that is
            // enabled, and the method then falls through to allow the request.
            if(BuiltInSelfTest.SERVLET.isEnabled())
                BuiltInSelfTest.SERVLET.fail(throwable);
        }

        return true;
    }

    /**
     * Returns null as soon as a non-null source header is an allowed host. Otherwise it returns
     * every source value in SOURCE_HEADERS order, with null for an absent header.
     */
    private static String[] validateWithAllowedHosts(Object request, CsrfRuleStorage csrfStorage) {
        String[] sources = new String[SOURCE_HEADERS.length];
        for(int i=0;  i<SOURCE_HEADERS.length; ++i)
        {
            String source = ServletRequestAccess.get().getHeader(request,SOURCE_HEADERS[i]);
            if( (null!=source) && csrfStorage.isAllowedHost(source) )
            {
                return null;
            }
            sources[i] = source;
        }
        return sources;
    }

    private static boolean validateWithHostHeaders(CsrfRuleStorage csrfStorage, Object request) {
        String[] sources = new String[SOURCE_HEADERS.length];
        for(int i=0;  i<SOURCE_HEADERS.length; ++i)
        {
            sources[i] = ServletRequestAccess.get().getHeader(request, SOURCE_HEADERS[i]);
        }

        return validateWithHostHeaders(csrfStorage, request, sources);
    }

    private static boolean validateWithHostHeaders(CsrfRuleStorage csrfStorage, Object request, String[] sources)
    {
        // When ArraysUtils reports that the sources hold no elements, the outcome is logged as a
        // missing origin and rests on the rule's isAllowed setting.
        if(!ArraysUtils.containsElements(sources))
            return applyAction(csrfStorage, "Missing source origin");

        // Remove any custom port numbers
        String[] targets = new String[TARGET_HEADERS.length];
        for(int i=0;  i<TARGET_HEADERS.length; ++i)
        {
            String target = ServletRequestAccess.get().getHeader(request, TARGET_HEADERS[i]);
            if(null != target)
            {
                // The port is cut off, so "shop.example:8443" becomes "shop.example". Because
                // index must be above zero, a value that starts with ':' is left unchanged.
                int index = target.indexOf(':');
                if(index > 0)
                {
                    target = target.substring(0, index);
                }
                for(String source : sources )
                {
                    // The first source that is in the target's domain allows the request.
                    // X-Forwarded-Host is compared only when nothing matched Host.
                    if( (null != source) && DomainNameUtils.isUrlInDomain(source, target) ) return true;
                }
                // A target is recorded only after it failed to match, so that the log line shows
                // what each source was compared against.
                targets[i]=target;
            }
        }
        return applyAction(csrfStorage, "Source origin does not match target origin", sources, targets);
    }

    /**
     * The event is logged whatever the verdict is. The return value is the storage's configured
     * allow or block decision.
     */
    static boolean applyAction(CsrfRuleStorage csrfStorage, String message, String[] sources, String[] targets)
    {
        csrfStorage.logEvent( message, sources, targets );
        return csrfStorage.isAllowed();
    }

    private static boolean applyAction(CsrfRuleStorage csrfStorage, String message)
    {
        return applyAction(csrfStorage, message, null, null);
    }

}
