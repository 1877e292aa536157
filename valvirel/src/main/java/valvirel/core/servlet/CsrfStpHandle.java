/*
 * Runs the synchronizer-token CSRF check against the HTTP session and keeps the per-request copies
 * of the tokens in ServletServiceEvent state. validateAndSetCSRFTokens first decides whether the
 * request needs checking, then compares the method's session token with a request parameter. On
 * success, setCSRFTokens copies the request URL and the session tokens into request state.
 * bindCSRFTokensToSession creates tokens for keys that have none yet. handleHttpRedirect later
 * reads the stored URL and the GET token to inject the token into redirect locations. Container
 * access failures are reported to the servlet self-test and mostly end in letting the request
 * through.
 */
package valvirel.core.servlet;

import drlvm.unsafe.Inaccessible;

import java.io.IOException;

import valvirel.core.access.HttpSessionAccess;
import valvirel.core.access.ServletRequestAccess;
import valvirel.core.access.ServletResponseAccess;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.csrf.CSRFException;
import valvirel.core.jaf.csrf.CSRFHttpMethod;
import valvirel.core.jaf.csrf.CSRFInjector;
import valvirel.core.jaf.csrf.CsrfStpBackend;
import valvirel.core.jaf.util.NonceGenerator;
import valvirel.core.utils.HttpUtils;
import valvirel.core.utils.StringUtils;

@Inaccessible
class CsrfStpHandle
{
    private final CsrfStpBackend csrfStpBackend;

    private static final String HTTP_ERROR_MESSAGE = "CSRF token validation failed";
    /**
     * The status is sent with the HTTP_ERROR_MESSAGE text only when the backend's action blocks a
     * request.
     */
    private static final int HTTP_ERROR_CODE = 403;

    CsrfStpHandle(CsrfStpBackend csrfStpBackend)
    {
        this.csrfStpBackend = csrfStpBackend;
    }

    void bindCSRFTokensToSession(Object session)
    {
        // In single-token mode this one token is stored under every missing key. Otherwise a fresh
        // token is generated for each missing key, so with two missing keys the session receives
        // two different values.
        String token = generateCsrfToken();
        for(String key : CSRFHttpMethod.TOKEN_KEYS)
        {
            String cubicleToken = (String)HttpSessionAccess.get().getAttribute(session, key);
            String requestToken = (String)ServletServiceEvent.getCurrentStateValue(key);
            // A key is filled only when neither the session nor the current request state holds a
            // token, so existing tokens are never replaced.
            if( StringUtils.isNullOrEmpty(cubicleToken) && StringUtils.isNullOrEmpty(requestToken) )
            {
                if (!csrfStpBackend.isSingleTokenEnabled())
                {
                    token = generateCsrfToken();
                }
                HttpSessionAccess.get().setAttribute(session, key, token);
                // The token is mirrored into request state so that later steps in the same request
                // can use it without reading the session.
                ServletServiceEvent.setCurrentState(key, token);
            }
        }
    }

    String generateCsrfToken()
    {
        return NonceGenerator.generateUrlSafeNonce();
    }

    /**
     * Returns false only when the rule is enabled and the token check rejects the request. A
     * disabled rule, a passed check or any thrown error all return true.
     */
    boolean validateAndSetCSRFTokens(Object servletRequest, Object servletResponse)
    {
        try
        {
            if (isRuleEnabled())
            {
                if(isRequestCSRFTokenValid(servletRequest, servletResponse))
                {
                    setCSRFTokens(servletRequest);
                } else
                {
                    return false;
                }
            }
            return true;
        } catch(Throwable throwable)
        {
            if(BuiltInSelfTest.SERVLET.isEnabled())
            {
                BuiltInSelfTest.SERVLET.fail(throwable);
            }
            return true;
        }
    }

    void setCSRFTokens(Object servletRequest)
    {
        // Ensure we capture the request URI - useful if a redirect happened
        try
        {
            // The URL is stored under "X-Obnonex-Request-URL", which handleHttpRedirect reads back
            // as the base for token injection.
            StringBuffer sb = ServletRequestAccess.get().getRequestURL(servletRequest);
            if(null != sb)
            {
                String url = sb.toString();
                if(!StringUtils.isNullOrEmpty(url))
                    ServletServiceEvent.setCurrentState("X-Obnonex-Request-URL", url );
            }
        } catch(Throwable throwable)
        {
            if(BuiltInSelfTest.SERVLET.isEnabled())
            {
                BuiltInSelfTest.SERVLET.fail(throwable);
            }
        }

        Object session;
        try
        {
            session = ServletRequestAccess.get().getSessionOrNull(servletRequest, false);
            // Without a session there are no tokens to copy, so request state keeps whatever it
            // had before.
            if( session == null ) return;
        } catch(Throwable throwable)
        {
            if(BuiltInSelfTest.SERVLET.isEnabled())
            {
                BuiltInSelfTest.SERVLET.fail(throwable);
            }
            return;
        }

        try
        {
            for(String key : CSRFHttpMethod.TOKEN_KEYS)
            {
                String token = (String) HttpSessionAccess.get().getAttribute(session, key);
                // Every key is copied, even when the session holds no token for it, so a key can
                // be set to null.
                ServletServiceEvent.setCurrentState(key, token);
            }
        } catch(Throwable throwable)
        {
            if(BuiltInSelfTest.SERVLET.isEnabled())
            {
                BuiltInSelfTest.SERVLET.fail(throwable);
            }
        }
    }

    public boolean isRuleEnabled()
    {
        return CsrfStpBackend.isRuleEnabled();
    }

    /**
     * This helper is static so that CSRFOriginsHandle can test for a session too. Errors are
     * reported and treated as no session.
     */
    static Object getSession(Object request)
    {
        try
        {
            return ServletRequestAccess.get().getSessionOrNull(request, false);
        } catch(Throwable throwable)
        {
            if(BuiltInSelfTest.SERVLET.isEnabled())
            {
                BuiltInSelfTest.SERVLET.fail(throwable);
            }
            return null;
        }
    }

    /**
     * Returns true only when all of these hold: the session exists and is not new, the request is
     * not multipart, the method is supported, the URI is not whitelisted, and the rule enforces
     * that method. For ajax requests, the backend setting then decides. Any error gives false,
     * which skips validation.
     */
    boolean isValidationRequiredForRequest(Object request)
    {
        Object session = getSession(request);
        if(session == null)
        {
            return false;
        }

        try
        {
            // Multipart requests are not validated
            String method = ServletRequestAccess.get().getMethod(request);
            if(HttpUtils.isMultipartContent(method, ServletRequestAccess.get().getContentTypeOrNull(request)))
            {
                return false;
            }

            if(!CSRFHttpMethod.isSupported(method))
            {
                return false;
            }

            //check for whitelisted urls
            if(isURIWhitelisted(ServletRequestAccess.get().getRequestURI(request)))
            {
                return false;
            }

            if(!isRuleEnforcingProtectionForMethod(method))
            {
                return false;
            }

            // Do not protect a "new" session
            if(HttpSessionAccess.get().isNew(session))
            {
                // A session that is new has not yet sent any token to the client, so there is
                // nothing to compare against.
                return false;
            }

            // If there is no X-Requested-With header, assume this is a non-ajax request
            // and so must be protected
            if(ServletRequestAccess.get().getHeader(request, "X-Requested-With") == null)
            {
                // An X-Requested-With header marks an ajax request. Such requests are validated
                // only when isValidateXRequestedWithHeaderEnabled returns true.
                return true;
            }

            // We have an X-Requested-With header - skip protection only if validation required for ajax is disabled
            return csrfStpBackend.isValidateXRequestedWithHeaderEnabled();
        } catch(Throwable throwable)
        {
            if(BuiltInSelfTest.SERVLET.isEnabled())
            {
                BuiltInSelfTest.SERVLET.fail(throwable);
            }
            return false;
        }

    }

    boolean isRequestCSRFTokenValid(Object servletRequest, Object servletResponse) throws IOException
    {
        // The check is reversed on purpose: a request that needs no validation counts as valid
        // straight away.
        boolean isValid = !isValidationRequiredForRequest(servletRequest);

        if(isValid)
            return true;

        Object session;
        try
        {
            session = ServletRequestAccess.get().getSessionOrNull(servletRequest, false);
        } catch(Throwable throwable)
        {
            if(BuiltInSelfTest.SERVLET.isEnabled())
            {
                BuiltInSelfTest.SERVLET.fail(throwable);
            }
            return true;
        }

        if(session != null)
        {
            try
            {
                // validateCSRFToken signals a bad or missing token by throwing CSRFException. That
                // exception's message is what gets logged by applyCSRFAction.
                validateCSRFToken(session, servletRequest);
                isValid = true;
            } catch(CSRFException exception)
            {
                return applyCSRFAction(exception.getMessage(), servletResponse);
            } catch(Throwable throwable)
            {
                if(BuiltInSelfTest.SERVLET.isEnabled())
                {
                    BuiltInSelfTest.SERVLET.fail(throwable);
                }
                return true;
            }
        }
        // This point is also reached when the session disappeared since the earlier check, and
        // such a request is allowed.
        return true;
    }

    boolean isURIWhitelisted(String servletURI)
    {
        return csrfStpBackend.isURIWhitelisted(servletURI);
    }

    boolean isRuleEnforcingProtectionForMethod(String method)
    {
        return csrfStpBackend.isRuleEnforcingProtectionForMethod(method);

    }

    private void validateCSRFToken(Object session, Object servletRequest) throws CSRFException
    {
        // Methods that resolve as unsupported are returned from without any comparison.
        CSRFHttpMethod httpMethod = CSRFHttpMethod.resolve(ServletRequestAccess.get().getMethod(servletRequest));
        if (!httpMethod.isSupported()) {
            return;
        }
        // The session token comes from the resolved method's own key, while the request token is
        // the parameter whose name the backend configures.
        String sessionTokenValue = (String)HttpSessionAccess.get().getAttribute(session,httpMethod.tokenKey());
        String requestTokenValue = ServletRequestAccess.get().getParameterOrNull(servletRequest, csrfStpBackend.getRequestCSRFTokenName());
        CsrfStpBackend.verifyCSRFTokens(sessionTokenValue, requestTokenValue);

    }

    private boolean applyCSRFAction(String message, Object servletResponse) throws IOException
    {
        // The backend logs the failure and decides. When it blocks the request, a 403 is sent on
        // the response before false is returned.
        boolean isAllowed = csrfStpBackend.logAndApplyAction(message);

        if(!isAllowed)
        {
            ServletResponseAccess.get().sendError(servletResponse, HTTP_ERROR_CODE, HTTP_ERROR_MESSAGE);
        }
        return isAllowed;
    }

    String handleHttpRedirect(String location)
    {
        // Reads the URL stored by setCSRFTokens and the GET token stored in request state earlier
        // in this request.
        return  handleHttpRedirect(location,(String) ServletServiceEvent.getCurrentStateValue("X-Obnonex-Request-URL"),
                (String) ServletServiceEvent.getCurrentStateValue(CSRFHttpMethod.GET.tokenKey()));
    }

    String handleHttpRedirect(String location, String requestURL, String csrfToken)
    {
        // When either value is missing, the location comes back unchanged and the reason is logged
        // at debug level.
        if((null != requestURL) && (null != csrfToken))
        {
            CSRFInjector csrfInjector = new CSRFInjector(csrfStpBackend, csrfToken,null, requestURL);

            // A token is injected only into locations the injector accepts as injectable for GET.
            if(isHttpRedirectInjectable(csrfInjector,location))
                location = injectTokenIntoLocation(csrfInjector, location);
        }  else
        {
            VMLog.debug(LogCategory.HTTP, "The method 'httpServletResponse' was invoked but it was not possible to inject the CSRF token due to NULL value(s) passed to the method.\n  requestURL = "+requestURL+"\n  csrfToken = "+csrfToken );
        }

        return location;
    }

    boolean isHttpRedirectInjectable(CSRFInjector inj, String location)
    {
        return inj.isInjectableAttributeURL(CSRFHttpMethod.GET, location);
    }

    String injectTokenIntoLocation(CSRFInjector csrfInjector, String location)
    {
        return csrfInjector.injectCSRFTokenIntoUrl(location);
    }
}
