/*
 * Builds the TaintData that labels values coming from the current servlet request, choosing the
 * source (HTTP_SERVLET or SERVLET) and a description of the request. The description is computed
 * from the current ThreadEvent and stored back on it through ServletServiceEvent. Special
 * descriptions cover disabled metadata, a missing event and a failure while building.
 */
package valvirel.core.servlet;

import drlvm.unsafe.Inaccessible;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;

@Inaccessible
public final class TaintDataFactory {
    public static final String UNKNOWN_SESSION_ID = "Unknown";

    public static TaintData createTaintDataForCurrentServletRequest() {
        if (TaintData.IS_DISABLED_TAINT_METADATA) {
            return new TaintData(TaintSource.SERVLET, TaintDescription.DISABLED_DESCRIPTION);
        }
        TaintSource source;
        ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
        if (currentEvent == null) {
            return new TaintData(TaintSource.SERVLET, TaintDescription.UNAVAILABLE_REQUEST_DESCIPTION);
        }
        boolean isHttpServletRequest = ServletServiceEvent.isHttpServletRequest();
        if (isHttpServletRequest) {
            source = TaintSource.HTTP_SERVLET;
        } else {
            source = TaintSource.SERVLET;
        }
        TaintDescription taintDescription = ServletServiceEvent.getTaintDesciption();

        // A stored description is reused only while the current session ID equals
        // UNKNOWN_SESSION_ID. For any other session ID, including null, it is rebuilt and
        // overwrites the stored one.
        if ((taintDescription != null) && UNKNOWN_SESSION_ID.equals(ServletServiceEvent.getCurrentHttpSessionID())) {
            return new TaintData(source, taintDescription);
        } else {
            try {
                // non-HTTP requests are described by the remote IP address only
                if (isHttpServletRequest) {
                    taintDescription = TaintDescription.fromServletThreadEvent(currentEvent);
                } else {
                    taintDescription = TaintDescription.fromKeyValuePair("remoteIpAddress",
                            ServletServiceEvent.getCurrentRequestRemoteIpAddress());
                }
            } catch (Throwable t) {
                if (BuiltInSelfTest.SERVLET.isEnabled()) {
                    BuiltInSelfTest.SERVLET.fail(t);
                }
                // On failure both the description and the source fall back, so an HTTP request is
                // then reported as SERVLET.
                taintDescription = TaintDescription.UNAVAILABLE_REQUEST_DESCIPTION;
                source = TaintSource.SERVLET;
            }
            ServletServiceEvent.setTaintDescription(currentEvent, taintDescription);
            return new TaintData(source, taintDescription);
        }
    }
}
