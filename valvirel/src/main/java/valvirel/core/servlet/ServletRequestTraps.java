/*
 * Intercepts servlet and filter invocations and the request accessors an application calls,
 * applying HTTP security checks before the request runs and while it reads input. doFilter and
 * servletService both go through processServletRequest, which starts a per-thread ThreadEvent,
 * records request details into it, runs CSRF, origin, header and session actions, and then invokes
 * the real filter or servlet, ending the event in a finally block. Accessor wrappers such as
 * getParameter, getHeader and getCookies read the outcome of the origin check and, as each feature
 * is enabled, pass values through input validation, sanitization and tainting. getReader and
 * getInputStream wrap request bodies in secure proxies and remember each proxy against its
 * underlying stream in ServletServiceEvent state.
 */
package valvirel.core.servlet;

import drlvm.unsafe.Inaccessible;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvirel.core.access.CollectionsAccess;
import valvirel.core.access.CookieAccess;
import valvirel.core.access.FilterAccess;
import valvirel.core.access.HttpSessionAccess;
import valvirel.core.access.IteratorAccess;
import valvirel.core.access.MapAccess;
import valvirel.core.access.MapEntryAccess;
import valvirel.core.access.ServletAccess;
import valvirel.core.access.ServletRequestAccess;
import valvirel.core.access.ServletResponseAccess;
import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.http.HttpRuleBackend;
import valvirel.core.armr.marshal.MarshalRuleStorage;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.config.BuildInfo;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClassMember;
import valvirel.core.jaf.UncatchableThrowable;
import valvirel.core.jaf.csrf.CsrfStpBackend;
import valvirel.core.jaf.sql.SQLIBackend;
import valvirel.core.logging.CefLogUtils;
import valvirel.core.security.io.SecureBufferedReaderProxy;
import valvirel.core.security.io.SecureInputStreamProxy;
import valvirel.core.security.io.SecureReaderProxy;
import valvirel.core.security.io.SecureServletInputStreamProxy;
import valvirel.core.security.sanitize.LoggingDetails;
import valvirel.core.security.sanitize.SanitizerResult;
import valvirel.core.security.sanitize.StringSanitizer;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.ThrowableUtils;

@Inaccessible
public final class ServletRequestTraps {

	/**
	 * Read once at class initialisation; only the getParameterMap debug log uses this cached flag.
	 */
	private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();
	private static final LogCategory LOG_CATEGORY = LogCategory.HTTP;

	/**
	 * One CSRF synchronizer-token handle shared by every request on every thread; package-visible
	 * and non-final, so code in this package can reassign it.
	 */
	static CsrfStpHandle csrfStpHandle = new CsrfStpHandle(new CsrfStpBackend());
	private static final CSRFOriginsHandle CSRF_ORIGINS_HANDLE = new CSRFOriginsHandle();
	private static final HeaderHandle HEADER_HANDLE = new HeaderHandle();
	private static final SessionHandle SESSION_HANDLE = new SessionHandle();

	/**
	 * Tainter applied to values returned from the request. Its isTaintingEnabled flag decides
	 * whether the enumeration and map wrappers below need to copy anything at all.
	 */
	static Tainter tainter = new Tainter(TaintSource.HTTP_SERVLET);

	private static final CookieTainter COOKIE_TAINTER = new CookieTainter();

	/**
	 * Throws a bare NullPointerException up front, before any access helper or event is touched.
	 */
	private static void checkNull(Object o) {
		if (o == null) throw new NullPointerException();
	}

	/**
	 * Entry point for a Filter's doFilter; passing true makes the real work continue through
	 * FilterAccess with the given chain.
	 */
	public static void doFilter(
			Object filterThis,
			Object reqWrapped,
			Object respWrapped,
			Object filterChain
	)  throws Exception, IOException {
		processServletRequest(filterThis, reqWrapped, respWrapped, filterChain, true);
	}

	/**
	 * Entry point for a Servlet's service method; there is no chain, so null and false select
	 * ServletAccess.service.
	 */
	public static void servletService(
			Object servletThis,
			Object reqWrapped,
			Object respWrapped
	)  throws Exception, IOException {
		processServletRequest(servletThis, reqWrapped, respWrapped, null, false);
	}

	/**
	 * Security checks run only when both request and response are HTTP types; otherwise isAllowed
	 * stays true and the call proceeds unchecked. A false result returns without ever invoking the
	 * filter or servlet.
	 */
	private static void processServletRequest(
			Object instance,
			Object reqWrapped,
			Object respWrapped,
			Object filterChain,
			boolean calledFromDoFilter
	) throws Exception, IOException {
		checkNull(instance);
		boolean isAllowed = true;
		boolean isHttpServletRequest = ServletRequestAccess.get().isHttpServletRequest(reqWrapped);
		boolean isHttpServletResponse = ServletResponseAccess.get().isHttpServletResponse(respWrapped);

		// The event is started before the try, so the finally ends it even when the checks or the
		// application throw.
		ThreadEvent event = ServletServiceEvent.startEvent();
		try {
			if (isHttpServletRequest && isHttpServletResponse) {
				if (BuildInfo.isDebugBuild()) {
					VMLog.debug(LogCategory.HTTP, "Processing request URI: " +
							ServletRequestAccess.get().getRequestURI(reqWrapped));
				}
				isAllowed = isHttpRequestAllowed(reqWrapped, respWrapped, event);
			}
			if (!isAllowed) return;
			try {
				invokeServletOrFilter(instance, reqWrapped, respWrapped, filterChain, calledFromDoFilter);
			} catch (Throwable t) {
				if (SQLIBackend.IS_UNCATCHABLE_THROWABLE_ENABLED && t instanceof UncatchableThrowable) {
					ServletSecurityController.applyAction(((UncatchableThrowable)t).getRuleCause());
				} else {
					ThrowableUtils.rethrowAsUncheckedException(t);
				}
			}
		} finally {
			ThreadEvent.endEvent(event);
		}
	}

	/**
	 * Fails open: any throwable from recording state or from the security actions is reported to
	 * the servlet self test when it is enabled, and the request is allowed.
	 */
	private static boolean isHttpRequestAllowed(Object reqWrapped, Object respWrapped, ThreadEvent event) throws Exception, IOException {
		try {
			setHttpSecurityStates(reqWrapped, respWrapped);
			boolean isAllowed = performSecurityActions(event, reqWrapped, respWrapped);
			return isAllowed;
		} catch (Throwable t) {
			if(BuiltInSelfTest.SERVLET.isEnabled()){
				BuiltInSelfTest.SERVLET.fail(t);
			}
			return true;
		}
	}

	static void invokeServletOrFilter(
			Object servletThis,
			Object reqWrapped,
			Object respWrapped,
			Object filterChain,
			boolean calledFromDoFilter
	) throws Exception, IOException {
		if (calledFromDoFilter) {
			FilterAccess.get().doFilter(servletThis, reqWrapped, respWrapped, filterChain);
		} else {
			ServletAccess.get().service(servletThis, reqWrapped, respWrapped);
		}
	}


	/**
	 * Copies request facts into the current event for rule evaluation and logging; skipped
	 * entirely when no ARMR rules are active. Failures are reported to the self test and never
	 * stop the request.
	 */
	private static void setHttpSecurityStates(Object requestWrapped, Object responseWrapped) {
		if(!ArmrRules.containsActiveRules()) {
			return;
		}
		try {
			ThreadEvent event = ServletServiceEvent.getCurrentEvent();
			// The request URI is stored only while no response has been recorded.
			// setServletResponse at the end of this method records one, so a later pass on the
			// same thread updates only the current URI.
			if (ServletServiceEvent.getCurrentServletResponse() == null) {
				ServletServiceEvent.setHttpRequestURI(event,
						ServletRequestAccess.get().getRequestURI(requestWrapped));
			}
			ServletServiceEvent.seenHttpServletRequest(event,
					ServletRequestAccess.get().isHttpServletRequest(requestWrapped));
			ServletServiceEvent.setCurrentHttpRequestURI(event,
					ServletRequestAccess.get().getRequestURI(requestWrapped));
			ServletServiceEvent.setHttpCookiesCsv(event,
					encodeHttpCookiesToCsv(requestWrapped));
			ServletServiceEvent.setHttpSessionID(event,
					getHttpSessionId(requestWrapped));
			ServletServiceEvent.setLocalName(event, ServletRequestAccess.get().getLocalName(requestWrapped));
			ServletServiceEvent.setRequestLocalAddress(event,
					ServletRequestAccess.get().getLocalAddr(requestWrapped));
			ServletServiceEvent.setRequestRemoteIpAddress(event,
					ServletRequestAccess.get().getRemoteAddr(requestWrapped));
			ServletServiceEvent.setRequestRemoteUser(event,
					ServletRequestAccess.get().getRemoteUserOrNull(requestWrapped));
			ServletServiceEvent.setServerName(event,
					ServletRequestAccess.get().getServerName(requestWrapped));
			ServletServiceEvent.setServletResponse(event, responseWrapped);
		} catch (Throwable t) {
			if (BuiltInSelfTest.SERVLET.isEnabled()) BuiltInSelfTest.SERVLET.fail(t);
		}
	}

	/**
	 * Convenience overload that fetches the request's cookie array first.
	 */
	static String encodeHttpCookiesToCsv(Object requestWrapped) {
		return encodeHttpCookiesToCsv(ServletRequestAccess.get().getCookies(requestWrapped));
	}

	/**
	 * A null or empty array gives an empty string. Null entries are skipped; each remaining cookie
	 * becomes name=value, passed through encodeSpecialCharacters, and the pairs are joined with
	 * commas, so two cookies yield two encoded pairs and one comma.
	 */
	static String encodeHttpCookiesToCsv(Object[] httpCookies) {
		if (httpCookies == null || httpCookies.length == 0) return "";
		List<String> httpCookiesList = new ArrayList<String>(httpCookies.length);
		CookieAccess cookieAccess = CookieAccess.get();
		for (Object httpCookie : httpCookies) {
			if (httpCookie == null) continue;
			String cookieValue = cookieAccess.getName(httpCookie) + "=" + cookieAccess.getValue(httpCookie);
			httpCookiesList.add(CefLogUtils.encodeSpecialCharacters(cookieValue));
		}
		return StringUtils.join(httpCookiesList, ",");
	}

	/**
	 * Asks for the session with create set to false, so recording the ID never creates a session;
	 * no session or any failure gives "Unknown".
	 */
	private static String getHttpSessionId(Object requestWrapped) {
		try {
			Object currentSessionOrNull = ServletRequestAccess.get().getSessionOrNull(requestWrapped, false);
			if (currentSessionOrNull == null) {
				return "Unknown";
			} else {
				return HttpSessionAccess.get().getId(currentSessionOrNull);
			}
		} catch (Throwable t) {
			if (BuiltInSelfTest.SERVLET.isEnabled()) BuiltInSelfTest.SERVLET.fail(t);
			return "Unknown";
		}
	}

	/**
	 * With no current event, only session regeneration runs. A request is blocked (false) when
	 * input validation rejects the method, leaving it null or empty, or when CSRF token validation
	 * fails. A failed origin check does not block; it only marks the event, and the accessor
	 * wrappers then return null or empty results.
	 */
	private static boolean performSecurityActions(ThreadEvent event, Object req, Object resp){
		String method;
		if(event != null) {
			if(HttpRuleBackend.isInputValidationEnabled()){
				method = getMethod(req);
				if(StringUtils.isNullOrEmpty(method)) return false;
			} else {
				method = ServletRequestAccess.get().getMethod(req);
			}
			if (!csrfStpHandle.validateAndSetCSRFTokens(req, resp))
				return false;
			if (!CSRF_ORIGINS_HANDLE.hasValidOrigin(req, method)) {
				ServletServiceEvent.csrfOriginValidationFailed(event);
			}
			HEADER_HANDLE.setHttpResponseHeaders(resp, event);
		}
		SESSION_HANDLE.regenerateSessionID(req);
		return true;
	}

	/**
	 * Order matters: the origin flag is checked first, the raw value is validated, the validated
	 * value is sanitized (an attack result gives null), and only then is the value tainted.
	 */
	public static String getParameter(Object req, String name) {
		checkNull(req);
		if (CSRF_ORIGINS_HANDLE.hasCSRFOriginValidationFailed()) {
			return null;
		}

		String result = HttpRuleBackend.validateParameter(name, ServletRequestAccess.get().getParameterOrNull(req, name));

		if(StringSanitizer.isSanitizationEnabled()){
			final String p = name;
			LoggingDetails ld = new LoggingDetails(LoggingDetails.requestParameter(p));
			if(StringSanitizer.logAndSanitize(result, ld, ServletServiceEvent.getCurrentHttpRequestURI()) == SanitizerResult.ATTACK){
				return null;
			}
		}

		return tainter.taintParameter(result);
	}

    /**
     * Returns an unmodifiable copy of the request's parameter map whose values are validated,
     * sanitized and tainted as far as those features are enabled.
     */
    @KeepClassMember
	public static Object getParameterMap(Object req) {
		checkNull(req);
		if (CSRF_ORIGINS_HANDLE.hasCSRFOriginValidationFailed()) {
			return CollectionsAccess.get().emptyMap();
		}


		Object original = ServletRequestAccess.get().getParameterMap(req);

		// A null or empty map is returned as is, not wrapped as unmodifiable.
		if(original == null || MapAccess.get().isEmpty(original)){
			return original;
		}

		final boolean taintingEnabled = tainter.isTaintingEnabled();
		final boolean inputValidationEnabled = HttpRuleBackend.isInputValidationEnabled();
		final boolean sanitizationEnabled = StringSanitizer.isSanitizationEnabled();
		// With all three features off, the container's own map is returned unchanged.
		if (!taintingEnabled && ! inputValidationEnabled && !sanitizationEnabled) return original;

		// Otherwise, the requirement is to taint each parameter, and to return
		// an *unmodifiable* version of the original map.
		Object addaptedMap = MapAccess.get().newHashMap(MapAccess.get().size(original));
		Object it = MapAccess.get().entrySetIterator(original);
		while (IteratorAccess.get().hasNext(it)) {
			Object nextEntry = IteratorAccess.get().next(it);
			Object key = MapEntryAccess.get().getKey(nextEntry);
			Object value = MapEntryAccess.get().getValue(nextEntry);
			// Only String keys with String[] values are processed; any other entry is copied
			// across unvalidated and untainted.
			if(key instanceof String && value instanceof String[]){
				String strKey = (String) key;
				String[] strValue = (String[]) value;
				String[] addValue;
				if(inputValidationEnabled){
					addValue = HttpRuleBackend.validateParameter(strKey, strValue);
				}else{
					addValue = strValue;
				}
				// A parameter rejected by validation is left out of the result rather than mapped
				// to null.
				if(addValue == null){
					continue;
				}
				if(StringSanitizer.isSanitizationEnabled()){
					final String p = strKey;
					LoggingDetails ld = new LoggingDetails(LoggingDetails.requestParameterMap(p));
					// An attack result also drops just this entry, so for parameters id and q
					// where only q is flagged, the returned map holds only id, with tainted
					// values.
					if(StringSanitizer.logAndSanitize(addValue, ld, ServletServiceEvent.getCurrentHttpRequestURI()) == SanitizerResult.ATTACK) {
						continue;
					}
				}
				if(taintingEnabled) {
					addValue = tainter.taintParameters(addValue);
				}
				MapAccess.get().put(addaptedMap, strKey, addValue);
			} else {
				if(DEBUG_BUILD) VMLog.debug(LogCategory.SERVLET, "Unknown type in getParameterMap().Map element was not validated nor tainted.");
				MapAccess.get().put(addaptedMap, key, value);
			}

		}
		return CollectionsAccess.get().unmodifiableMap(addaptedMap);
	}

	/**
	 * Unlike getParameterMap, a sanitizer attack here returns null for the whole name.
	 */
	public static String[] getParameterValues(Object req, String name) {
		checkNull(req);
		if (CSRF_ORIGINS_HANDLE.hasCSRFOriginValidationFailed()) {
			return null;
		}
		String[] original = ServletRequestAccess.get().getParameterValues(req, name);
		if (original == null || original.length == 0) return original;

		if(HttpRuleBackend.isInputValidationEnabled()){
			original = HttpRuleBackend.validateParameter(name, original);
		}

		if(StringSanitizer.isSanitizationEnabled()){
			final String p = name;
			LoggingDetails ld = new LoggingDetails(LoggingDetails.requestParameterValues(p));
			if(StringSanitizer.logAndSanitize(original, ld, ServletServiceEvent.getCurrentHttpRequestURI()) == SanitizerResult.ATTACK) {
					return null;
			}
		}

		if(tainter.isTaintingEnabled())
			original = tainter.taintParameters(original);

		return original;
	}


	/**
	 * Returns a snapshot enumeration built from an array, so later changes to the request are not
	 * reflected. With only sanitization enabled, the original enumeration is returned unfiltered.
	 */
	public static Enumeration<String> getParameterNames(final Object req) {
		checkNull(req);
		if (CSRF_ORIGINS_HANDLE.hasCSRFOriginValidationFailed()) {
			return CollectionsAccess.get().emptyEnumeration();
		}
		Enumeration<String> original = (Enumeration<String>) ServletRequestAccess.get().getParameterNames(req);
		if (original == null || ! original.hasMoreElements()) return original;

		final boolean taintingEnabled = tainter.isTaintingEnabled();
		final boolean inputValidationEnabled = HttpRuleBackend.isInputValidationEnabled();
		if (!taintingEnabled && ! inputValidationEnabled) return original;

		List<String> taintedOrValidatedVarnames;
		if(inputValidationEnabled){
			// This list filters inside add: a name is kept, tainted, only when getParameter
			// returns a non-null value for it. Names whose value fails the origin check,
			// validation or sanitization are therefore hidden, and getParameter runs once per
			// name.
			taintedOrValidatedVarnames = new ArrayList<String>(){
				@Override
				public boolean add(String name) {
					if(ServletRequestTraps.getParameter(req, name) != null){
						return super.add(tainter.taintParameter(name));
					}
					return false;
				}
			};
		}else{
			// Without validation, every name is kept and tainted on add.
			taintedOrValidatedVarnames = new TaintedArrayList();
		}

		while (original.hasMoreElements()) {
			taintedOrValidatedVarnames.add(original.nextElement());
		}
		return CollectionsAccess.get().enumerationFromArray(taintedOrValidatedVarnames.toArray());
	}

	/**
	 * Unlike the other wrappers, this one has no null check. If the event state already maps this
	 * reader to a proxy, that proxy is returned, so repeated calls share one wrapper.
	 */
	public static Object getReader(Object req) {
		BufferedReader original = (BufferedReader) ServletRequestAccess.get().getReader(req);
		Object o = ServletServiceEvent.getCurrentStateValue(original);
		if(o != null) {
			return o;
		}

		return newSecureBufferedReader(original);
	}

	public static Object getInputStream(Object req) {
		ServletRequestAccess t = ServletRequestAccess.get();
		InputStream original = (InputStream) t.getInputStream(req);
		// When sanitization is on, the request URI, addresses and local port are recorded for the
		// sanitizer's logging. If there is no current event, the raw stream is returned without
		// any proxy.
		if(StringSanitizer.isSanitizationEnabled()){
			ThreadEvent event = ServletServiceEvent.getCurrentEvent();
			if(event == null) {
				return original;
			}
			ServletServiceEvent.setCurrentHttpRequestURI(event, t.getRequestURI(req));
			ServletServiceEvent.setRequestRemoteIpAddress(event, t.getRemoteAddr(req));
			ServletServiceEvent.setRequestLocalAddress(event, t.getLocalAddr(req));
			ServletServiceEvent.setRequestLocalPort(event, String.valueOf(t.getLocalPort(req)));
		}

		original = (InputStream) t.getInputStream(req);
		// The lookup is keyed by the stream object, so a proxy registered by newSecureInputStream
		// for this stream is reused.
		Object o = ServletServiceEvent.getCurrentStateValue(original);
		if(o != null) {
			return o;
		}
		return newSecureInputStream(original);
	}

	/**
	 * Failures while binding CSRF tokens or updating the event are logged and swallowed, so the
	 * caller still receives the session.
	 */
	public static Object getSession(Object req, boolean create) {
		checkNull(req);
		Object s = ServletRequestAccess.get().getSessionOrNull(req, create);
		if(s == null){
			return null;
		}

		try{
			if(csrfStpHandle.isRuleEnabled()){
				csrfStpHandle.bindCSRFTokensToSession(s);
			}
		} catch (Throwable t){
			VMLog.debug(LogCategory.CSRF_STP, "Failed to bind the CSRF tokens to the HTTP session");
			VMLog.debug(LogCategory.CSRF_STP, t);
		}

		try{
			// Only a newly created session updates the event's session ID; this replaces the
			// "Unknown" recorded when no session existed at request start.
			if(HttpSessionAccess.get().isNew(s)) {
				ThreadEvent event = ServletServiceEvent.getCurrentEvent();
				if (event != null) ServletServiceEvent.setHttpSessionID(event, HttpSessionAccess.get().getId(s));
			}
		} catch (Throwable t){
			VMLog.debug(LOG_CATEGORY, "Failed to update the current Session ID in the ServletServiceEvent");
			VMLog.debug(LOG_CATEGORY, t);
		}
		return s;
	}

	public static Object getSession(Object req) {
		return getSession(req, true);
	}

	/**
	 * A null or empty result from validateMethod is what makes performSecurityActions reject the
	 * request.
	 */
	public static String getMethod(Object req) {
		checkNull(req);
		return HttpRuleBackend.validateMethod(ServletRequestAccess.get().getMethod(req));
	}

	/**
	 * A case-insensitive substring match, so "Cookie", "Set-Cookie" and "X-Cookie-Id" all count as
	 * cookie headers.
	 */
	private static boolean isCookieHeader(String name){
		return name.toLowerCase().contains("cookie");
	}

	/**
	 * After a failed origin check, only cookie-like headers are suppressed; every other header is
	 * still validated and tainted.
	 */
	public static String getHeader(final Object req, String name) {
		checkNull(req);
		String result = ServletRequestAccess.get().getHeader(req, name);

		if(isCookieHeader(name) && ServletServiceEvent.hasCSRFOriginValidationFailed()){
			return null;
		}

		result = HttpRuleBackend.validateRequestHeader(name, result);
		result = tainter.taintParameter(result);

		return result;
	}

	public static Enumeration<String> getHeaders(final Object req, String name) {
		checkNull(req);
		Enumeration<String> original = (Enumeration<String>) ServletRequestAccess.get().getHeadersOrNull(req, name);
		if(original == null || ! original.hasMoreElements()) return original;

		try{
			final String origName = name;
			boolean isCookieHeader = isCookieHeader(name);

			if(isCookieHeader && ServletServiceEvent.hasCSRFOriginValidationFailed()){
				return CollectionsAccess.get().emptyEnumeration();
			}

			final boolean taintingEnabled = tainter.isTaintingEnabled();
			final boolean inputValidationEnabled = HttpRuleBackend.isInputValidationEnabled();
			if (!taintingEnabled && ! inputValidationEnabled) return original;

			// Cookie headers go through getValidatedCookieHeader and others through
			// validateRequestHeader with the requested header name. A value that validation turns
			// into null is dropped, and survivors are tainted.
			List<String> taintedOrValidatedHeaders;
			if(inputValidationEnabled){
				if(!isCookieHeader) {
					taintedOrValidatedHeaders = new ArrayList<String>(){
						@Override
						public boolean add(String name) {
							name = HttpRuleBackend.validateRequestHeader(origName, name);
							if(name != null){
								return super.add(tainter.taintParameter(name));
							}
							return false;
						}
					};
				}else{
					taintedOrValidatedHeaders = new ArrayList<String>(){
						@Override
						public boolean add(String name) {
							name = HttpRuleBackend.getValidatedCookieHeader(name);
							if(name != null) {
								return super.add(tainter.taintParameter(name));
							}
							return false;
						}
					};
				}
			}else{
				taintedOrValidatedHeaders = new TaintedArrayList();
			}
			while (original.hasMoreElements()) {
				taintedOrValidatedHeaders.add(original.nextElement());
			}
			return CollectionsAccess.get().enumerationFromArray(taintedOrValidatedHeaders.toArray());
		}catch(Throwable t){
			VMLog.debugWithTrace(LogCategory.SERVLET, t);
			return original;
		}
	}

	/**
	 * With validation on, a name is kept only when getHeader returns non-null for it, so cookie
	 * header names vanish after a failed origin check. Null names are skipped in both branches.
	 */
	public static Enumeration<String> getHeaderNames(final Object req) {
		checkNull(req);
		Enumeration<String> original = (Enumeration<String>) ServletRequestAccess.get().getHeaderNamesOrNull(req);
		if(original == null || ! original.hasMoreElements()) return original;


		final boolean taintingEnabled = tainter.isTaintingEnabled();
		final boolean inputValidationEnabled = HttpRuleBackend.isInputValidationEnabled();
		if (!taintingEnabled && ! inputValidationEnabled) return original;

		List<String> taintedOrValidatedHeaderNames;
		if(inputValidationEnabled){
			taintedOrValidatedHeaderNames = new ArrayList<String>(){
				@Override
				public boolean add(String name){
					if(ServletRequestTraps.getHeader(req, name) != null){
						return super.add(tainter.taintParameter(name));
					}
					return false;
				}
			};
		}else taintedOrValidatedHeaderNames = new TaintedArrayList();

		while (original.hasMoreElements()) {
			String origName = original.nextElement();
			if (origName != null) taintedOrValidatedHeaderNames.add(origName);
		}
		return CollectionsAccess.get().enumerationFromArray(taintedOrValidatedHeaderNames.toArray());
	}

	/**
	 * Path info, the translated path, the URI, the URL and the servlet path are only tainted,
	 * never validated.
	 */
	public static String getPathInfo(Object req) {
		checkNull(req);
		String result =
				ServletRequestAccess.get().getPathInfoOrNull(req);
		return tainter.taintParameter(result);
	}

	public static String getPathTranslated(Object req) {
		checkNull(req);
		String result = ServletRequestAccess.get().getPathTranslatedOrNull(req);
		return tainter.taintParameter(result);
	}

	public static String getQueryString(Object req) {
		checkNull(req);
		String result = ServletRequestAccess.get().getQueryStringOrNull(req);
		// Only a non-null query string is validated, through InputValidationHandle.
		if(result != null && HttpRuleBackend.isInputValidationEnabled()){
			result = InputValidationHandle.getValidatedQueryString(result);
		}
		return tainter.taintParameter(result);
	}

	public static String getRequestURI(Object req) {
		checkNull(req);
		String result = ServletRequestAccess.get().getRequestURI(req);
		return tainter.taintParameter(result);
	}

	public static StringBuffer getRequestURL(Object req) {
		checkNull(req);
		StringBuffer requestURL = ServletRequestAccess.get().getRequestURL(req);
        return tainter.taintParameter(requestURL);
	}

	public static String getServletPath(Object req) {
		checkNull(req);
        String result = ServletRequestAccess.get().getServletPath(req);
        return tainter.taintParameter(result);
	}

	/**
	 * Returns null after a failed origin check or when there are no cookies. Validation may
	 * replace the array, and COOKIE_TAINTER then marks the cookie objects in the array that is
	 * returned.
	 */
	public static Object[] getCookies(Object req) {
		checkNull(req);
		if (CSRF_ORIGINS_HANDLE.hasCSRFOriginValidationFailed()) {
			return null;
		}
		Object[] original = ServletRequestAccess.get().getCookies(req);
		if (original == null) return null;

		if(HttpRuleBackend.isInputValidationEnabled()){
			original = InputValidationHandle.getValidatedCookies(original);
		}

		COOKIE_TAINTER.setTainted(original);
		return original;
	}

	/**
	 * Taints each element as it is added; used when input validation is off, so that no element is
	 * filtered out.
	 */
	public static final class TaintedArrayList extends ArrayList<String> {
		@Override
		public boolean add(String element) {
			return super.add(tainter.taintParameter(element));
		}
	}



	/**
	 * A proxy is built only when external XML rules or sanitization are enabled. A construction
	 * failure is reported to the self test and falls back to the raw stream. On success, the raw
	 * stream is mapped to the proxy so getInputStream can return it again.
	 */
	private static Object newSecureInputStream(InputStream is) {
		if (!MarshalRuleStorage.isExternalXmlEnabled() && !StringSanitizer.isSanitizationEnabled()) return is;
		SecureInputStreamProxy parser;
		try {
			parser = new SecureServletInputStreamProxy(is);
		} catch (Throwable t) {
			BuiltInSelfTest.SERVLET.failIfEnabled(t);
			return is;
		}
		Object instance = parser.getImpl();
		ServletServiceEvent.setCurrentState(is, instance);
		return instance;
	}


	/**
	 * Readers are wrapped only for external XML rules; sanitization alone leaves the reader
	 * unwrapped.
	 */
	private static Object newSecureBufferedReader(BufferedReader reader) {
		if (!MarshalRuleStorage.isExternalXmlEnabled()) return reader;
		SecureReaderProxy parser;
		try {
			parser = new SecureBufferedReaderProxy(reader);
		} catch (Throwable t) {
			BuiltInSelfTest.SERVLET.failIfEnabled(t);
			return reader;
		}
		Object instance = parser.getImpl();
		ServletServiceEvent.setCurrentState(reader, instance);
		return instance;
	}

}
