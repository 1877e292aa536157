/*
 * Implements the ServletTrampoline hooks by forwarding each one unchanged to a static trap method.
 * Request-side hooks (filtering, service, parameters, body readers, session, headers, path and URI
 * parts, cookies) go to ServletRequestTraps. Response-side hooks (content length, headers,
 * cookies, redirects, writers and streams) go to ServletResponseTraps. The class keeps no state of
 * its own. Its only logic is the clamp in setContentLengthLongImpl and the casts that narrow the
 * traps' Object results to the types the base class declares.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Enumeration;

import valvirel.core.trampolines.ServletTrampoline;

public final class ServletTrampolineImpl extends ServletTrampoline {
    @Override
    protected void doFilterImpl(Object servletFilter,
                                Object servletRequest,
                                Object servletResponse,
                                Object filterChain) throws Exception, IOException {
        // Checked exceptions from the filter or the chain propagate unchanged to the caller.
        ServletRequestTraps.doFilter(servletFilter, servletRequest, servletResponse, filterChain);
    }

    @Override
    protected String getParameterImpl(Object request, String parameterName) {
        return ServletRequestTraps.getParameter(request, parameterName);
    }

    @Override
    protected String[] getParameterValuesImpl(Object request, String parameterName) {
        return ServletRequestTraps.getParameterValues(request, parameterName);
    }

    @Override
    protected Object getParameterMapImpl(Object request) {
        return ServletRequestTraps.getParameterMap(request);
    }

    @Override
    protected Enumeration getParameterNamesImpl(Object request) {
        return ServletRequestTraps.getParameterNames(request);
    }

    @Override
    protected Object getReaderImpl(Object request) {
        return ServletRequestTraps.getReader(request);
    }

    @Override
    protected Object getInputStreamImpl(Object request) {
        return ServletRequestTraps.getInputStream(request);
    }

    /**
     * Each getSession overload forwards to the matching ServletRequestTraps overload, which keeps
     * the explicit create flag apart from the no-argument call.
     */
    @Override
    protected Object getSessionImpl(Object request, boolean create) {
        return ServletRequestTraps.getSession(request, create);
    }

    @Override
    protected Object getSessionImpl(Object request) {
        return ServletRequestTraps.getSession(request);
    }

    @Override
    protected String getHeaderImpl(Object request, String name) {
        return ServletRequestTraps.getHeader(request, name);
    }

    @Override
    protected String getMethodImpl(Object request) {
        return ServletRequestTraps.getMethod(request);
    }

    @Override
    protected String getPathInfoImpl(Object request) {
        return ServletRequestTraps.getPathInfo(request);
    }

    @Override
    protected String getPathTranslatedImpl(Object request) {
        return ServletRequestTraps.getPathTranslated(request);
    }

    @Override
    protected String getQueryStringImpl(Object request) {
        return ServletRequestTraps.getQueryString(request);
    }

    @Override
    protected String getRequestURIImpl(Object request) {
        return ServletRequestTraps.getRequestURI(request);
    }

    @Override
    protected StringBuffer getRequestURLImpl(Object request) {
        return ServletRequestTraps.getRequestURL(request);
    }

    @Override
    protected String getServletPathImpl(Object request) {
        return ServletRequestTraps.getServletPath(request);
    }

    @Override
    protected Enumeration getHeadersImpl(Object request, String name) {
        return ServletRequestTraps.getHeaders(request, name);
    }

    @Override
    protected Enumeration getHeaderNamesImpl(Object request) {
        return ServletRequestTraps.getHeaderNames(request);
    }


    @Override
    protected Object[] getCookiesImpl(Object request) {
        return ServletRequestTraps.getCookies(request);
    }

    @Override
    protected void serviceImpl(Object servlet,
                               Object request,
                               Object response) throws Exception, IOException {
        // Wraps the servlet's service call; exceptions thrown by the servlet propagate to the
        // caller.
        ServletRequestTraps.servletService(servlet, request, response);
    }

    @Override
    protected void setContentLengthImpl(Object servletResponse, int length) {
        ServletResponseTraps.setContentLength(servletResponse, length);
    }

    @Override
    protected void setContentLengthLongImpl(Object servletResponse, long length) {
        // The trap takes only an int, so lengths above Integer.MAX_VALUE are clamped first. For
        // example, 3000000000 becomes 2147483647, while 500 or -1 pass through unchanged because
        // Math.min keeps the smaller value and the cast is then exact.
        ServletResponseTraps.setContentLength(servletResponse, (int) Math.min(length, Integer.MAX_VALUE));
    }

    @Override
    protected void setHeaderImpl(Object servletResponse, String nameString, String valueString) {
        ServletResponseTraps.setHeader(servletResponse, nameString, valueString);
    }

    @Override
    protected void addHeaderImpl(Object servletResponse, String nameString, String valueString) {
        ServletResponseTraps.addHeader(servletResponse, nameString, valueString);
    }

    @Override
    protected void addCookieImpl(Object servletResponse, Object cookieObj) {
        ServletResponseTraps.addCookie(servletResponse, cookieObj);
    }

    @Override
    protected void sendRedirectImpl(Object servletResponse, String location) throws IOException {
        ServletResponseTraps.sendRedirect(servletResponse, location);
    }

    @Override
    protected PrintWriter getWriterImpl(Object servletResponse) throws IOException {
        // The trap returns Object. The cast throws ClassCastException if it returns anything other
        // than a PrintWriter, and a null result passes through as null.
        return (PrintWriter) ServletResponseTraps.invokeGetWriter(servletResponse);
    }

    @Override
    protected OutputStream getOutputStreamImpl(Object servletResponse) throws IOException {
        // Same narrowing as getWriterImpl, here to OutputStream.
        return (OutputStream) ServletResponseTraps.invokeGetOutputStream(servletResponse);
    }

    @Override
    protected Writer getOutImpl(Object t) {
        // Forwards t as given and narrows the trap's result to Writer, as popBodyImpl also does.
        return (Writer) ServletResponseTraps.invokeGetOut(t);
    }

    @Override
    protected Writer popBodyImpl(Object t) {
        return (Writer) ServletResponseTraps.invokePopBody(t);
    }
}
