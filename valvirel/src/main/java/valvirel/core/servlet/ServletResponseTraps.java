/*
 * Wraps servlet and JSP output objects in verifier proxies and screens cookie, header, redirect
 * and content-length calls before forwarding them to the real response. The get-output entry
 * points first obtain the real writer or stream, honour the disable flag, then ask
 * shouldCreateVerifier, which weighs the content type against the XSS and CSRF rules. They reuse a
 * wrapper already recorded in ServletServiceEvent's current state for that output, or build one
 * and record it. Any failure after the real output is obtained returns the unwrapped output. The
 * callbacks check taint and rule handles, and either drop the call by returning early or pass it
 * on through ServletResponseAccess.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.io.OutputStream;

import valvirel.core.access.CookieAccess;
import valvirel.core.access.JspContextAccess;
import valvirel.core.access.ServletResponseAccess;
import valvirel.core.armr.http.HttpRuleBackend;
import valvirel.core.config.BuildInfo;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.csrf.CsrfStpBackend;
import valvirel.core.jaf.xss.XssBackend;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.UnsafeUtils;

/**
 * This class contains method static traps that are used both for the servlet
 * API and JSPs.
 */

final class ServletResponseTraps {
    /**
     * Lowercased once at class load; the checks below test it with contains for "writer", "stream"
     * and "jsp", and with equals for "all". For example, "Writer,JSP" becomes "writer,jsp", which
     * skips writer and JSP verifiers but still wraps streams. Because contains matches substrings,
     * any value containing one of those words disables that kind.
     */
    private static final String DISABLE_OUTPUT_VERIFIERS = Flag.getValue("oceanic.DisableHttpOutputVerifiers").toLowerCase();
    private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();
    private static final LogCategory LOG_CATEGORY = LogCategory.HTTP;

    private static final ServletResponseTraps INSTANCE = new ServletResponseTraps();

    /**
     * Matches case-insensitively on the prefix after trimming. For example, " Text/HTML;
     * charset=UTF-8" matches the 9 characters of "text/html" and returns true, while
     * "application/json" returns false. A null argument would throw, so callers check for null or
     * empty first.
     */
    private static boolean isSupportedContentType(final String contentType) {
        final String trimmedContentType = contentType.trim();
        for (final String ct : HTML_CONTENT_TYPES) {
            if (trimmedContentType.regionMatches(true, 0, ct, 0, ct.length())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true <b>only</b> if the XSS rule is explicitly enabled on the URI
     */
    private static boolean xssRuleForURIEnabled() {
        // Without a current request URI, no explicit rule can apply, so the answer is false.
        final String currentHttpRequestURI = ServletServiceEvent.getCurrentHttpRequestURI();
        if (currentHttpRequestURI == null) return false;

        return XssBackend.shouldEnforceHTMLLexing(currentHttpRequestURI);
    }

    /**
     * This returns true if the default XSS rule is enabled or if exists a
     * specific rule for the URI
     */
    private static boolean xssRuleForURIorDefaultEnabled() {
        return XssBackend.getXssRuleForUriOrDefault(ServletServiceEvent.getCurrentHttpRequestURI()) != null;
    }

    /**
     * Decides in this order. A null response or output gives false, and so does an output whose
     * class name begins with "valvirel", which is taken as already wrapped. A non-HTTP response
     * also gives false. For a set, non-HTML content type only an explicit URI XSS rule counts. For
     * a null, empty or HTML type, an XSS rule for the URI, the default XSS rule, or an enabled
     * CSRF rule each suffice. For example, "application/json" with only the default XSS rule gives
     * false, and the same request with no content type set yet gives true.
     */
    private static boolean shouldCreateVerifier(final Object response, final Object output, final String contentType) {
        if (response == null || output == null) {
            if (DEBUG_BUILD) {
                VMLog.debugWithTrace(LOG_CATEGORY, "Failed to create a verifier because there is no response or output object!");
            }
            return false;
        }

        // don't create another verifier if one already exists
        if (output.getClass().getName().startsWith("valvirel")) {
            return false;
        }

        // check if it is a valid HTTP servlet response
        if (!ServletResponseAccess.get().isHttpServletResponse(response)) {
            return false;
        }

        // check if the content type is among the supported ones
        if (!StringUtils.isNullOrEmpty(contentType) && !isSupportedContentType(contentType)) {
            // only check XSS rule
            return xssRuleForURIEnabled();
        }

        // check if there is XSS rule or default XSS rule or CSRF rule enabled
        return (xssRuleForURIorDefaultEnabled() || CSRF_STP_HANDLE.isRuleEnabled());
    }

    /**
     * Swallows any failure and returns null, which shouldCreateVerifier treats like an unset
     * content type and so takes its broader branch.
     */
    private static String getContentType(final Object response) {
        try {
            return ServletResponseAccess.get().getContentType(response);
        } catch (final Exception ex) {
            VMLog.debug(LogCategory.SERVLET, "Failed to get the content type of theServlet response: " + response);
            return null;
        }
    }

    /**
     * Prefixes compared case-insensitively by isSupportedContentType.
     */
    private static final String[] HTML_CONTENT_TYPES = new String[]{
            "text/html"};

    /**
     * Written with slashes and converted to dots, so each entry equals a Class.getName() value for
     * the exact-match test in shouldTrapWithZombieClass.
     */
    private static final String[] ZOMBIED_CLASSES = new String[]{
            "weblogic/servlet/internal/ServletOutputStreamImpl".replace('/', '.'),
            "weblogic/servlet/jsp/JspWriterImpl".replace('/', '.')
    };

    /**
     * Synchronized on the class, so only one wrapper is built at a time across all three kinds. A
     * null verifier means construction failed, and the writer is returned as is.
     */
    private static synchronized Object newPrintWriter(final String contentType, final Object writer) {
        final ServletOutputVerifier verifier = INSTANCE.newPrintWriterVerifier(contentType, writer);
        if (verifier == null) {
            return writer;
        }
        return getVerifiedOutput(verifier, writer);
    }

    /**
     * For listed classes, the returned object has the same runtime class as the original, so a
     * cast to that exact class still succeeds. The verifier is reachable only through the zombie's
     * tag, and the original-to-zombie mapping is recorded so lookupJspWriter finds it next time.
     */
    private static synchronized Object newJspWriter(final String contentType, final Object jspWriter) {
        final ServletOutputVerifier verifier = INSTANCE.newJspWriterVerifier(contentType, jspWriter);
        if (verifier == null) {
            return jspWriter;
        }

        if (shouldTrapWithZombieClass(jspWriter)) {
            final Object zombie = UnsafeUtils.allocateInstance(jspWriter.getClass());

            TagAccessor.getTag(zombie).reference = verifier;
            ServletServiceEvent.setCurrentState(jspWriter, zombie);

            return zombie;
        }
        return getVerifiedOutput(verifier, jspWriter);
    }

    /**
     * Output objects of one of the classes in {@link #ZOMBIED_CLASSES} are
     * replaced by an uninitialized instance of the same class whose tag
     * references the verifier, instead of by the verifier's own output.
     */
    private static boolean shouldTrapWithZombieClass(final Object jspWriter) {
        // Compares exact class names, so subclasses of a listed class are not matched.
        for (final String s : ZOMBIED_CLASSES) {
            if (s.equals(jspWriter.getClass().getName()))
                return true;
        }
        return false;
    }

    private static synchronized Object newServletOutputStream(final String contentType, final Object stream) {
        final ServletOutputVerifier verifier = INSTANCE.newServletOutputStreamVerifier(contentType, stream);
        if (verifier == null) {
            return stream;
        }

        if (shouldTrapWithZombieClass(stream)) {
            // The cast throws if a listed stream class is not an OutputStream;
            // invokeGetOutputStream catches that and returns the original stream.
            final OutputStream zombie = (OutputStream) UnsafeUtils.allocateInstance(stream.getClass());

            TagAccessor.getTag(zombie).reference = verifier;
            ServletServiceEvent.setCurrentState(stream, zombie);

            return zombie;
        }
        return getVerifiedOutput(verifier, stream);
    }

    /**
     * Records original-to-wrapper in the current state, so a later get call for the same original
     * returns this same wrapper through the lookup methods.
     */
    private static Object getVerifiedOutput(final ServletOutputVerifier verifier, final Object stream) {
        final Object res = verifier.getVerifiedOutput();
        ServletServiceEvent.setCurrentState(stream, res);
        return res;
    }

    /**
     * Any Throwable from the proxy constructor is reported to the self-test when enabled, and the
     * null return makes the caller fall back to the unwrapped output.
     */
    private ServletOutputVerifier newPrintWriterVerifier(final String contentType, final Object writer) {
        try {
            return new ServletPrintWriterProxy(contentType, writer);
        } catch (final Throwable ex) {
            BuiltInSelfTest.SERVLET.failIfEnabled(ex);
            return null;
        }
    }

    private ServletOutputVerifier newJspWriterVerifier(final String contentType, final Object jspWriter) {
        try {
            return new JspWriterProxy(contentType, jspWriter);
        } catch (final Throwable ex) {
            BuiltInSelfTest.SERVLET.failIfEnabled(ex);
            return null;
        }
    }

    private ServletOutputVerifier newServletOutputStreamVerifier(final String contentType, final Object stream) {
        try {
            return new ServletOutputStreamProxy(contentType, stream);
        } catch (final Throwable ex) {
            BuiltInSelfTest.SERVLET.failIfEnabled(ex);
            return null;
        }
    }

    /**
     * The object passed in is the writer from invokeGetWriter. It serves both as the current-state
     * key and as the object to wrap, so repeated getWriter calls share one wrapper.
     */
    private static Object lookupPrintWriter(final Object response, final String contentType) {
        final Object res = ServletServiceEvent.getCurrentStateValue(response);
        if (res != null)
            return res;

        if (DEBUG_BUILD) {
            VMLog.debug(LOG_CATEGORY, "Creating new PrintWriter verifier for class: " + response.getClass().getName());
        }
        return newPrintWriter(contentType, response);
    }

    /**
     * The real getWriter runs outside the try, so its IOException or other exceptions reach the
     * caller unchanged. Everything after it is caught, and the plain writer is returned on
     * failure.
     */
    static Object invokeGetWriter(final Object response) throws IOException {
        final Object writer = ServletResponseAccess.get().getWriter(response);
        try {
            if (DISABLE_OUTPUT_VERIFIERS.contains("writer") || DISABLE_OUTPUT_VERIFIERS.equals("all")) {
                if (DEBUG_BUILD)
                    VMLog.debug(LOG_CATEGORY, "Skipped verifier for class: " + writer.getClass().getName());
                return writer;
            }

            final String contentType = getContentType(response);
            // One named writer wrapper class is excluded by exact class name even when all other
            // checks pass.
            if (!shouldCreateVerifier(response, writer, contentType)
                    // oracle.adfinternal.view.faces.config.rich.XmlPrintWriterWrapper is left unverified
                    || "oracle.adfinternal.view.faces.config.rich.XmlPrintWriterWrapper".equals(writer.getClass().getName())) {

                if (DEBUG_BUILD) VMLog.debug(LOG_CATEGORY, "Verifier was not created for output: " + writer + " with content-type: " + contentType);
                return writer;
            }

            final Object res = lookupPrintWriter(writer, contentType);
            // A null from the lookup falls back to the original writer.
            return (res == null) ? writer : res;
        } catch (final Throwable e) {
            if (BuiltInSelfTest.SERVLET.isEnabled())
                BuiltInSelfTest.SERVLET.fail(e);
            return writer;
        }
    }

    /**
     * Same reuse-or-create pattern as lookupPrintWriter, keyed by the stream itself.
     */
    private static Object lookupOutputStream(final String contentType, final Object stream) {
        final Object os = ServletServiceEvent.getCurrentStateValue(stream);
        if (os != null)
            return os;

        if (DEBUG_BUILD) {
            VMLog.debug(LOG_CATEGORY, "Creating new StreamWriter verifier for class: " + stream.getClass().getName());
        }
        return newServletOutputStream(contentType, stream);
    }

    /**
     * Mirrors invokeGetWriter for getOutputStream, with "stream" as the disable keyword and
     * without the named-class exclusion.
     */
    static Object invokeGetOutputStream(final Object response) throws IOException {
        final OutputStream outputStream = ServletResponseAccess.get().getOutputStream(response);
        try {
            if (DISABLE_OUTPUT_VERIFIERS.contains("stream") || DISABLE_OUTPUT_VERIFIERS.equals("all")) {
                if (DEBUG_BUILD)
                    VMLog.debug(LOG_CATEGORY, "Skipped verifier for class: " + outputStream.getClass().getName());
                return outputStream;
            }

            final String contentType = getContentType(response);
            if (!shouldCreateVerifier(response, outputStream, contentType)) {
                if (DEBUG_BUILD)
                    VMLog.debug(LOG_CATEGORY, "Verifier was not created for output: " + outputStream + " with content-type: " + contentType);
                return outputStream;
            }

            final Object res = lookupOutputStream(contentType, outputStream);
            return (res == null) ? outputStream : res;
        } catch (final Throwable e) {
            if (BuiltInSelfTest.SERVLET.isEnabled())
                BuiltInSelfTest.SERVLET.fail(e);
            return outputStream;
        }
    }

    /**
     * Returns the recorded wrapper or zombie for this JSP writer, or creates one.
     */
    private static Object lookupJspWriter(final Object jspWriter, final String contentType) {
        final Object res = ServletServiceEvent.getCurrentStateValue(jspWriter);
        if (res != null)
            return res;

        if (DEBUG_BUILD) {
            VMLog.debug(LOG_CATEGORY, "Creating new JSP verifier for class: " + jspWriter.getClass().getName());
        }
        return newJspWriter(contentType, jspWriter);
    }

    /**
     * Takes the response and its content type from the JSP context, since the JSP writer does not
     * carry them. Unlike the servlet paths, a declined verifier is not logged.
     */
    private static Object getJspWriter(final Object jspWriter, final Object jspContext) {
        try {
            if (DISABLE_OUTPUT_VERIFIERS.contains("jsp") || DISABLE_OUTPUT_VERIFIERS.equals("all")) {
                if (DEBUG_BUILD)
                    VMLog.debug(LOG_CATEGORY, "Skipped verifier for class: " + jspWriter.getClass().getName());
                return jspWriter;
            }

            final Object servletResponse = JspContextAccess.get().getResponse(jspContext);
            final String contentType = getContentType(servletResponse);

            if (!shouldCreateVerifier(servletResponse, jspWriter, contentType))
                return jspWriter;

            final Object res = lookupJspWriter(jspWriter, contentType);
            return (res == null) ? jspWriter : res;
        } catch (final Throwable e) {
            if (BuiltInSelfTest.SERVLET.isEnabled())
                BuiltInSelfTest.SERVLET.fail(e);
            return jspWriter;
        }
    }

    /**
     * Wraps the writer returned by getOut for the JSP context.
     */
    static Object invokeGetOut(final Object jspContext) {
        return getJspWriter(JspContextAccess.get().getOut(jspContext), jspContext);
    }

    /**
     * popBody returns the enclosing writer after a body ends, so that writer goes through the same
     * wrapping as getOut.
     */
    static Object invokePopBody(final Object jspContext) {
        return getJspWriter(JspContextAccess.get().popBody(jspContext), jspContext);
    }

    // CALLBACKS //

    private static void checkNull(final Object response) {
        // Throws NullPointerException up front, so no rule check runs on a null response.
        if (response == null) throw new NullPointerException();
    }

    /**
     * With the CSRF rule enabled, the length is forwarded only when no current state is recorded
     * for the response or the backend reports it as a default servlet. Otherwise the call is
     * dropped.
     */
    static void setContentLength(final Object response, final int len) {
        checkNull(response);
        if (CSRF_STP_HANDLE.isRuleEnabled()) {
            final Object currentState = ServletServiceEvent.getCurrentStateValue(response);
            if (currentState != null && !CSRF_STP_BACKEND.isDefaultServlet(currentState)) {
                return;
            }
        }

        // pass the call to the original servlet
        ServletResponseAccess.get().setContentLength(response, len);
    }

    /**
     * Only the single INSTANCE is created; it serves the proxy factory methods.
     */
    private ServletResponseTraps() {
    }

    /**
     * Static fields initialize in textual order after INSTANCE; the methods read these handles
     * only once class initialization has finished.
     */
    private static final CsrfStpBackend CSRF_STP_BACKEND = new CsrfStpBackend();
    private static final CsrfStpHandle CSRF_STP_HANDLE = new CsrfStpHandle(CSRF_STP_BACKEND);
    private static final RedirectHandle REDIRECT_HANDLE = new RedirectHandle();
    private static final HeaderHandle HEADER_HANDLE = new HeaderHandle();

    /**
     * Runs only when cookie CRLF checks are enabled. Name, value, domain, path and comment are
     * checked in that order, each with the cookie name as context. The first tainted part the
     * validator flags drops the whole cookie, and later parts are not read. For example, an
     * untainted name and a flagged tainted value mean addCookie is never forwarded. Unlike the
     * other callbacks, this one does not check the response for null.
     */
    public static void addCookie(final Object response, final Object cookie) {
        if (HttpRuleBackend.shouldPerformCRLFInjectionAttackOnCookies()) {
            final String cookieName = CookieAccess.get().getName(cookie);
            if (TaintBackend.isTainted(cookieName)
                    && HttpRuleBackend.validateCRLFInjectionAttackOnCookies("http-cookie-name", cookieName, cookieName)) {
                return;
            }

            final String cookieValue = CookieAccess.get().getValue(cookie);
            if (TaintBackend.isTainted(cookieValue)
                    && HttpRuleBackend.validateCRLFInjectionAttackOnCookies("http-cookie-value", cookieName, cookieValue)) {
                return;
            }

            final String cookieDomain = CookieAccess.get().getDomain(cookie);
            if (TaintBackend.isTainted(cookieDomain)
                    && HttpRuleBackend.validateCRLFInjectionAttackOnCookies("http-cookie-domain", cookieName, cookieDomain)) {
                return;
            }

            final String cookiePath = CookieAccess.get().getPath(cookie);
            if (TaintBackend.isTainted(cookiePath)
                    && HttpRuleBackend.validateCRLFInjectionAttackOnCookies("http-cookie-path", cookieName, cookiePath)) {
                return;
            }

            final String cookieComment = CookieAccess.get().getComment(cookie);
            if (TaintBackend.isTainted(cookieComment)
                    && HttpRuleBackend.validateCRLFInjectionAttackOnCookies("http-cookie-comment", cookieName, cookieComment)) {
                return;
            }
        }

        // pass the call to the original servlet
        ServletResponseAccess.get().addCookie(response, cookie);
    }

    /**
     * A null name throws at trim. The Location test trims and ignores case, so " location" counts.
     * The steps run in order: CRLF checks on the name and then the value, the redirect check for a
     * tainted Location value, and the CSRF rewrite of any Location value. Last comes the header
     * filter: when removeInjectedHeader returns true, the header is set instead of added,
     * replacing earlier values.
     */
    public static void addHeader(final Object response, final String name, String value) {
        checkNull(response);
        final boolean isLocationHeader = "Location".equalsIgnoreCase(name.trim());

        final boolean tainted1 = TaintBackend.isTainted(name);
        final boolean tainted2 = TaintBackend.isTainted(value);

        if (tainted1 && HttpRuleBackend.validateCRLFInjectionAttackOnHeaders("response-header-name", name, name))
            return;
        if (tainted2 && HttpRuleBackend.validateCRLFInjectionAttackOnHeaders("response-header-value", name, value))
            return;

        // check redirect attack
        if (isLocationHeader && tainted2 && REDIRECT_HANDLE.isRuleEnabled() && REDIRECT_HANDLE.isRedirectAttack(response, value))
            return;

        // check CSRF
        if (isLocationHeader && CSRF_STP_HANDLE.isRuleEnabled())
            value = CSRF_STP_HANDLE.handleHttpRedirect(value);

        // filter header if enabled
        if (HEADER_HANDLE.isRuleEnabled() && HEADER_HANDLE.removeInjectedHeader(name)) {
            ServletResponseAccess.get().setHeader(response, name, value);
            return;
        }

        // pass the call to the original servlet
        ServletResponseAccess.get().addHeader(response, name, value);
    }

    /**
     * Same checks as addHeader, but the result of removeInjectedHeader does not change the
     * outcome, and the header is always set.
     */
    static void setHeader(final Object response, final String name, String value) {
        checkNull(response);
        final boolean isLocationHeader = "Location".equalsIgnoreCase(name.trim());

        final boolean tainted1 = TaintBackend.isTainted(name);
        final boolean tainted2 = TaintBackend.isTainted(value);

        if (tainted1 && HttpRuleBackend.validateCRLFInjectionAttackOnHeaders("response-header-name", name, name))
            return;
        if (tainted2 && HttpRuleBackend.validateCRLFInjectionAttackOnHeaders("response-header-value", name, value))
            return;

        // check redirect attack
        if (isLocationHeader && tainted2 && REDIRECT_HANDLE.isRuleEnabled() && REDIRECT_HANDLE.isRedirectAttack(response, value))
            return;

        // check CSRF
        if (isLocationHeader && CSRF_STP_HANDLE.isRuleEnabled())
            value = CSRF_STP_HANDLE.handleHttpRedirect(value);

        // filter header if enabled
        if (HEADER_HANDLE.isRuleEnabled())
            HEADER_HANDLE.removeInjectedHeader(name);

        // pass the call to the original servlet
        ServletResponseAccess.get().setHeader(response, name, value);
    }

    /**
     * Used as the header name when CRLF-checking a redirect target.
     */
    private static final String LOCATION_HEADER = "Location";

    /**
     * A tainted target is CRLF-checked as a Location value, then checked for a redirect attack.
     * The CSRF rewrite applies to every target, tainted or not, before forwarding.
     */
    static void sendRedirect(final Object response, String location) throws IOException {
        checkNull(response);

        final boolean tainted = TaintBackend.isTainted(location);

        if (tainted && HttpRuleBackend.validateCRLFInjectionAttackOnHeaders("response-header-value", LOCATION_HEADER, location))
            return;

        // check redirect attack
        if (tainted && REDIRECT_HANDLE.isRuleEnabled() && REDIRECT_HANDLE.isRedirectAttack(response, location))
            return;

        // check CSRF
        if (CSRF_STP_HANDLE.isRuleEnabled())
            location = CSRF_STP_HANDLE.handleHttpRedirect(location);

        // pass the call to the original servlet
        ServletResponseAccess.get().sendRedirect(response, location);
    }
}
