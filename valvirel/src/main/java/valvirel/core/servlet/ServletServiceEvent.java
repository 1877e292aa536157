/*
 * Keeps per-request servlet facts (URIs, session ID, addresses, user, cookies, response object,
 * taint description, flags) as key/value state on ThreadEvent objects taken from one shared
 * ThreadEventCache. Setters write to an event passed in explicitly. Getters read from whatever
 * event the cache reports as current, so a getter sees a value only once it has been written to
 * that current event. Callers start an event with startEvent, fill it through the setters, read it
 * during the request, and finish with endCurrentEvent. TaintDataFactory reads several of these
 * values and stores its result back here.
 */
package valvirel.core.servlet;

import drlvm.unsafe.Inaccessible;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.cache.ThreadEventCache;
import valvirel.core.tainting.TaintDescription;

@Inaccessible
public final class ServletServiceEvent {
    /**
     * The only store behind every accessor; the generic state methods and all typed getters
     * delegate to it.
     */
    private static final ThreadEventCache EVENTS = new ThreadEventCache();

    public static ThreadEvent startEvent() {
        return EVENTS.startEvent();
    }

    /**
     * Does nothing when the cache has no current event, so a call without a started event, or a
     * second call, has no effect.
     */
    public static void endCurrentEvent() {
        final ThreadEvent currentEvent = getCurrentEvent();
        if (currentEvent != null) {
            currentEvent.endEvent();
        }
    }

    public static ThreadEvent getCurrentEvent() {
        return EVENTS.getCurrentEvent();
    }

    /**
     * Reads from the cache's current event, unlike the typed setters, which take an event
     * argument.
     */
    static Object getCurrentStateValue(Object key) {
        return EVENTS.getCurrentStateValue(key);
    }

    static boolean setCurrentState(Object key, Object value) {
        return EVENTS.setCurrentState(key, value);
    }

    public static boolean clearCurrentState(Object key) {
        return EVENTS.clearCurrentState(key);
    }

    /**
     * Writes to the event given, which need not be the cache's current one; getHttpRequestURI sees
     * the value only when it is.
     */
    public static void setHttpRequestURI(ThreadEvent event, String requestURI) {
        event.setState(ServletServiceEventKeys.HTTP_REQUEST_URI, requestURI);
    }

    public static String getHttpRequestURI() {
        return (String) EVENTS.getCurrentStateValue(ServletServiceEventKeys.HTTP_REQUEST_URI);
    }

    /**
     * Stored under a key of its own, separate from HTTP_REQUEST_URI, so both URIs can sit on one
     * event at once.
     */
    public static void setCurrentHttpRequestURI(ThreadEvent event, String requestURI) {
        event.setState(ServletServiceEventKeys.HTTP_CURRENT_REQUEST_URI, requestURI);
    }

    public static String getCurrentHttpRequestURI() {
        return (String) EVENTS.getCurrentStateValue(ServletServiceEventKeys.HTTP_CURRENT_REQUEST_URI);
    }

    static void setHttpSessionID(ThreadEvent event, String sessionID) {
        event.setState(ServletServiceEventKeys.REQUEST_HTTP_SESSION_ID, sessionID);
    }

    public static String getCurrentHttpSessionID() {
        return (String) EVENTS.getCurrentStateValue(ServletServiceEventKeys.REQUEST_HTTP_SESSION_ID);
    }

    public static void setRequestRemoteIpAddress(ThreadEvent event, String remoteIpAddress) {
        event.setState(ServletServiceEventKeys.REQUEST_REMOTE_IP_ADDRESS, remoteIpAddress);
    }

    public static String getCurrentRequestRemoteIpAddress() {
        return (String) EVENTS.getCurrentStateValue(ServletServiceEventKeys.REQUEST_REMOTE_IP_ADDRESS);
    }

    static void setRequestRemoteUser(ThreadEvent event, String remoteUser) {
        event.setState(ServletServiceEventKeys.REQUEST_REMOTE_USER, remoteUser);
    }

    public static String getCurrentRequestRemoteUser() {
        return (String) EVENTS.getCurrentStateValue(ServletServiceEventKeys.REQUEST_REMOTE_USER);
    }

    static void setServletResponse(ThreadEvent event, Object servletResponse) {
        event.setState(ServletServiceEventKeys.SERVLET_RESPONSE, servletResponse);
    }

    /**
     * Returned untyped; callers must cast it to the response type they expect.
     */
    public static Object getCurrentServletResponse() {
        return EVENTS.getCurrentStateValue(ServletServiceEventKeys.SERVLET_RESPONSE);
    }

    static void setRequestLocalAddress(ThreadEvent event, String localIpAddress) {
        event.setState(ServletServiceEventKeys.REQUEST_LOCAL_IP_ADDRESS, localIpAddress);
    }

    public static String getCurrentRequestLocalAddress() {
        return (String) EVENTS.getCurrentStateValue(ServletServiceEventKeys.REQUEST_LOCAL_IP_ADDRESS);
    }

    /**
     * The port is kept as a String, not a number, and read back with a String cast.
     */
    public static void setRequestLocalPort(ThreadEvent event, String localPort) {
        event.setState(ServletServiceEventKeys.REQUEST_LOCAL_PORT, localPort);
    }

    public static String getCurrentRequestLocalPort() {
        return (String) EVENTS.getCurrentStateValue(ServletServiceEventKeys.REQUEST_LOCAL_PORT);
    }

    static void setLocalName(ThreadEvent event, String localName) {
        event.setState(ServletServiceEventKeys.LOCAL_NAME, localName);
    }

    static String getCurrentLocalName() {
        return (String) EVENTS.getCurrentStateValue(ServletServiceEventKeys.LOCAL_NAME);
    }

    static void setServerName(ThreadEvent event, String serverName) {
        event.setState(ServletServiceEventKeys.REQUEST_SERVER_NAME, serverName);
    }

    static String getCurrentServerName() {
        return (String) EVENTS.getCurrentStateValue(ServletServiceEventKeys.REQUEST_SERVER_NAME);
    }

    static void seenHttpServletRequest(ThreadEvent event, boolean isHttpServletRequest) {
        event.setState(ServletServiceEventKeys.IS_HTTP_REQUEST, isHttpServletRequest);
    }

    /**
     * seenHttpServletRequest stores an autoboxed boolean, and autoboxing true yields the
     * Boolean.TRUE instance, so the identity check holds; an unset key or a stored false gives
     * false.
     */
    static boolean isHttpServletRequest() {
        return EVENTS.getCurrentStateValue(ServletServiceEventKeys.IS_HTTP_REQUEST) == Boolean.TRUE;
    }


    static void setHttpCookiesCsv(ThreadEvent event, String cookiesCsv) {
        event.setState(ServletServiceEventKeys.REQUEST_HTTP_COOKIES_CSV, cookiesCsv);
    }

    public static String getHttpCookiesCsv() {
        return (String) EVENTS.getCurrentStateValue(ServletServiceEventKeys.REQUEST_HTTP_COOKIES_CSV);
    }

    static void setTaintDescription(ThreadEvent event, TaintDescription taintDescription) {
        event.setState(ServletServiceEventKeys.SERVLET_REQUEST_TAINT_DESCRIPTION, taintDescription);
    }

    /**
     * Returns whatever TaintDataFactory stored earlier for the current event; the factory reads it
     * back to decide whether to rebuild it.
     */
    static TaintDescription getTaintDesciption() {
        return (TaintDescription) EVENTS.getCurrentStateValue(ServletServiceEventKeys.SERVLET_REQUEST_TAINT_DESCRIPTION);
    }

    static void csrfOriginValidationFailed(ThreadEvent event) {
        event.setState(ServletServiceEventKeys.CSRF_ORIGIN_VALIDATION_FAILED, Boolean.TRUE);
    }

    /**
     * Any non-null value counts as a failure; the only writer here is csrfOriginValidationFailed,
     * which always stores TRUE.
     */
    static boolean hasCSRFOriginValidationFailed() {
        return EVENTS.getCurrentStateValue(ServletServiceEventKeys.CSRF_ORIGIN_VALIDATION_FAILED) != null;
    }
}
