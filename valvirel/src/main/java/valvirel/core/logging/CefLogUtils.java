/*
 * Static helpers that add request context and a stack trace to a CefEvent, plus CSV-style quoting
 * of a string. Both extension helpers go through CefEvent.addExtension, so null values and
 * redacted keys are dropped there.
 */
package valvirel.core.logging;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.TraceLogThrowable;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.utils.StringUtils;

public final class CefLogUtils {

    /**
     * The delimiter for the stacktrace to be printed in log file
     */
    private static final String STACKTRACE_DELIMITER = "\n";

    public static void writeHttpMetadataExtensions(CefEvent cefEvent){
        try {
            cefEvent.addExtension("httpRequestUri", ServletServiceEvent.getHttpRequestURI());
            cefEvent.addExtension("internalHttpRequestUri", ServletServiceEvent.getCurrentHttpRequestURI());
            cefEvent.addExtension("remoteIpAddress", ServletServiceEvent.getCurrentRequestRemoteIpAddress());
            cefEvent.addExtension("httpRemoteUser", ServletServiceEvent.getCurrentRequestRemoteUser());

            String httpSessionID = ServletServiceEvent.getCurrentHttpSessionID();
            // A session id of exactly "Unknown" is skipped, and a null or empty cookie string is
            // skipped below.
            if (!"Unknown".equals(httpSessionID)) {
                cefEvent.addExtension("httpSessionId", httpSessionID);
            }

            String cookies = ServletServiceEvent.getHttpCookiesCsv();
            if (cookies != null && cookies.length() != 0) {
                cefEvent.addExtension("httpCookies", cookies);
            }
        } catch (Throwable e) {
            VMLog.error(LogCategory.HTTP, "Failed to write HTTP metadata extensions", e);
        }
    }

    public static String encodeSpecialCharacters(final String input) {
        // see RFC4180
        boolean isNeedToEncode = false;
        String tempStr = input;

        // When the input holds a quote, comma or newline, quotes are doubled and the whole value
        // is wrapped in quotes, e.g. a"b becomes "a""b" and a,b becomes "a,b"; a carriage return
        // on its own does not trigger quoting.
        if( input.contains("\"") ) {
            tempStr = input.replace("\"", "\"\"");
            isNeedToEncode = true;
        }

        if( input.contains(",") || input.contains("\n") ) {
            isNeedToEncode = true;
        }

        return isNeedToEncode ? "\"" + tempStr + "\"" : tempStr;
    }

    public static void addStacktrace(CefEvent cefEvent) {
        TraceLogThrowable tlt = new TraceLogThrowable();
        StackTraceElement[] callerStackTraceElements = tlt.getStackTrace();
        // The frames are joined with newlines, which writeCEFExtValue later escapes as \n.
        String stacktrace = StringUtils.join(callerStackTraceElements, STACKTRACE_DELIMITER);
        cefEvent.addExtension("stacktrace", stacktrace);
    }

}
