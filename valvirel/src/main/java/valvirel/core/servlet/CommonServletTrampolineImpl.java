/*
 * Routes each intercepted servlet request, response, service and filter call to the matching
 * static method of ServletRequestTraps or ServletResponseTraps, passing the raw container objects
 * through unchanged. Request accessors return the trap's result as is. Response mutators return
 * nothing, and the stream and writer getters return what the trap produced. Only
 * setContentLengthLongImpl changes its input before delegating: it narrows the length to an int
 * and reuses the int content-length trap.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import valvirel.core.trampolines.ServletTrampoline;

/**
 * ServletTrampoline of common/shared Servlet implementation layer(delegate Servlet-public-implementation layer)
 * for containers using standard servlet specifications(JavaEE, JavaSE)
 * <p/>
 * trampoline endpoints for custom internal processing
 */
public final class CommonServletTrampolineImpl extends ServletTrampoline
{
	// HTTP-Servlet-Request-Dispatcher

	@Override
	protected void doFilterImpl(Object servletRequest, Object servletResponse, Object nextFilter, Object originalFilter) throws Exception, IOException
	{
		// The request, the response, the next filter and the original filter all go to the trap
		// together, so that the trap decides how the chain goes on.
		ServletRequestTraps.doFilter(servletRequest, servletResponse, nextFilter, originalFilter);
	}

	// HTTP-Servlet-Request

	@Override
	protected String getParameterImpl(Object servletRequest, String paramValue)
	{
		// Each parameter accessor hands its second argument to the trap of the same name
		// untouched. The trap's return value, which may be null, goes straight back to the caller.
		return ServletRequestTraps.getParameter(servletRequest, paramValue);
	}

	@Override
	protected String[] getParameterValuesImpl(Object servletRequest, String paramValue)
	{
		return ServletRequestTraps.getParameterValues(servletRequest, paramValue);
	}

	@Override
	protected Object getParameterMapImpl(Object servletRequest)
	{
		// The parameter map is returned as a plain Object because the container's map type is not
		// referenced here.
		return ServletRequestTraps.getParameterMap(servletRequest);
	}

	@Override
	protected Enumeration getParameterNamesImpl(Object servletRequest)
	{
		return ServletRequestTraps.getParameterNames(servletRequest);
	}

	@Override
	protected Object getReaderImpl(Object servletRequest)
	{
		// The reader and the input stream come back untyped from the traps and are returned
		// without a cast.
		return ServletRequestTraps.getReader(servletRequest);
	}

	@Override
	protected Object getInputStreamImpl(Object servletRequest)
	{
		return ServletRequestTraps.getInputStream(servletRequest);
	}

	@Override
	protected Object getSessionImpl(Object servletRequest, boolean isNewSession)
	{
		// The two getSession overloads map onto the two trap overloads. The boolean flag is
		// forwarded exactly as the container received it.
		return ServletRequestTraps.getSession(servletRequest, isNewSession);
	}

	@Override
	protected Object getSessionImpl(Object servletRequest)
	{
		return ServletRequestTraps.getSession(servletRequest);
	}

	@Override
	protected String getHeaderImpl(Object servletRequest, String headerValue)
	{
		// The header accessors below, single value, all values and all names, each forward to
		// their own trap method without change.
		return ServletRequestTraps.getHeader(servletRequest, headerValue);
	}

	@Override
	protected String getMethodImpl(Object servletRequest)
	{
		return ServletRequestTraps.getMethod(servletRequest);
	}

	@Override
	protected String getPathInfoImpl(Object servletRequest)
	{
		return ServletRequestTraps.getPathInfo(servletRequest);
	}

	@Override
	protected String getPathTranslatedImpl(Object servletRequest)
	{
		return ServletRequestTraps.getPathTranslated(servletRequest);
	}

	@Override
	protected String getQueryStringImpl(Object servletRequest)
	{
		return ServletRequestTraps.getQueryString(servletRequest);
	}

	@Override
	protected String getRequestURIImpl(Object servletRequest)
	{
		return ServletRequestTraps.getRequestURI(servletRequest);
	}

	@Override
	protected StringBuffer getRequestURLImpl(Object servletRequest)
	{
		return ServletRequestTraps.getRequestURL(servletRequest);
	}

	@Override
	protected String getServletPathImpl(Object servletRequest)
	{
		return ServletRequestTraps.getServletPath(servletRequest);
	}

	@Override
	protected Enumeration getHeadersImpl(Object servletRequest, String headerValue)
	{
		return ServletRequestTraps.getHeaders(servletRequest, headerValue);
	}

	@Override
	protected Enumeration getHeaderNamesImpl(Object servletRequest)
	{
		return ServletRequestTraps.getHeaderNames(servletRequest);
	}

	@Override
	protected Object[] getCookiesImpl(Object servletRequest)
	{
		// Cookies travel as an Object array because the container's cookie class is not referenced
		// here.
		return ServletRequestTraps.getCookies(servletRequest);
	}

	// Service

	@Override
	protected void serviceImpl(Object req, Object resp, Object servlet) throws Exception, IOException
	{
		// The whole servlet service call, including the servlet instance, is handed to the request
		// traps and not the response traps.
		ServletRequestTraps.servletService(req, resp, servlet);
	}

	// Servlet-Response

	@Override
	protected void setContentLengthImpl(Object servletResponse, int contentLenth)
	{
		// Both content-length entry points end in this one int-based trap.
		ServletResponseTraps.setContentLength(servletResponse, contentLenth);
	}

	@Override
	protected void setContentLengthLongImpl(Object servletResponse, long contentLenth)
	{
		// Lengths at or above Integer.MAX_VALUE are clamped to it. For example, 3000000000 becomes
		// 2147483647, while 1024 passes through as 1024.
		int contentLenthInt = ( contentLenth < Integer.MAX_VALUE )?(int) contentLenth: Integer.MAX_VALUE;
		ServletResponseTraps.setContentLength(servletResponse, contentLenthInt);
	}

	@Override
	protected void setHeaderImpl(Object servletResponse, String name, String value)
	{
		ServletResponseTraps.setHeader(servletResponse, name, value);
	}

	@Override
	protected void addHeaderImpl(Object servletResponse, String name, String value)
	{
		ServletResponseTraps.addHeader(servletResponse, name, value);
	}

	@Override
	protected void sendRedirectImpl(Object servletResponse, String redirectUrl) throws IOException
	{
		ServletResponseTraps.sendRedirect(servletResponse, redirectUrl);
	}

	@Override
	protected Object getWriterImpl(Object servletResponse) throws IOException
	{
		// The writer is returned as an Object exactly as the trap produced it.
		return ServletResponseTraps.invokeGetWriter(servletResponse);
	}

	@Override
	protected OutputStream getOutputStreamImpl(Object servletResponse) throws IOException
	{
		// The trap's result is cast to OutputStream. A result of any other type would raise
		// ClassCastException here.
		return (OutputStream) ServletResponseTraps.invokeGetOutputStream(servletResponse);
	}

	@Override
	protected Object getOutImpl(Object servletResponse)
	{
		return ServletResponseTraps.invokeGetOut(servletResponse);
	}

	@Override
	protected Object popBodyImpl(Object servletResponse)
	{
		// popBody and getOut both forward to invoke-style traps and return their Object result
		// unchanged.
		return ServletResponseTraps.invokePopBody(servletResponse);
	}

	@Override
	protected void addCookieImpl(Object codeServletResponse, Object servletCookie)
	{
		// The cookie object is passed to the trap together with the response it is being added to.
		ServletResponseTraps.addCookie(codeServletResponse, servletCookie);
	}


}
