/*
 * Sends intercepted servlet API calls to one registered subclass instance: filter and servlet
 * invocation, HttpServletRequest accessors, HttpServletResponse mutators and writers, and JSP
 * PageContext writer access. Each static method carries an InvokeHookFor annotation that names a
 * target method by JVM internal name and descriptor, sometimes with a types value. Each forwards
 * all of its arguments unchanged to the matching abstract Impl method and returns that method's
 * result. The first subclass constructed sets the shared static impl, and every hook depends on
 * that having happened. Servlet and JSP objects are typed as Object throughout, so this class
 * compiles without those APIs and subclasses must cast themselves.
 */
package valvirel.core.trampolines;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import valvirel.core.recompiler.InvokeHookFor;

public abstract class ServletTrampoline extends BootstrapTrampoline {
  /**
   * No explicit initializer is needed: a static reference field starts as null, so the
   * constructor's check sees null on the first construction.
   */
  private static ServletTrampoline impl;

  protected ServletTrampoline() {
    // The first instance wins; constructing further subclasses has no effect on where the hooks
    // dispatch.
    if(impl == null) {
      impl = this;
    }
  }

  /**
   * Request-side operations. Apart from doFilterImpl and serviceImpl, which take the filter or
   * servlet first, each takes the intercepted request first and then the servlet method's own
   * parameters, with servlet types widened to Object.
   */
  protected abstract void doFilterImpl(Object filter, Object request, Object response, Object chain) throws Exception, IOException;
  protected abstract String getParameterImpl(Object taintedRequest, String param);
  protected abstract String[] getParameterValuesImpl(Object taintedRequest, String param);
  protected abstract Object getParameterMapImpl(Object taintedRequest);
  protected abstract Enumeration getParameterNamesImpl(Object taintedRequest);
  protected abstract Object getReaderImpl(Object taintedRequest) throws IOException;
  protected abstract Object getInputStreamImpl(Object taintedRequest) throws IOException;
  /**
   * Two getSession overloads mirror the servlet API, one with the create flag and one without, so
   * a subclass must implement both cases.
   */
  protected abstract Object getSessionImpl(Object taintedRequest, boolean create);
  protected abstract Object getSessionImpl(Object taintedRequest);
  protected abstract String getHeaderImpl(Object taintedRequest, String param);
  protected abstract String getMethodImpl(Object taintedRequest);
  protected abstract String getPathInfoImpl(Object taintedRequest);
  protected abstract String getPathTranslatedImpl(Object taintedRequest);
  protected abstract String getQueryStringImpl(Object taintedRequest);
  protected abstract String getRequestURIImpl(Object taintedRequest);
  /**
   * Kept as StringBuffer to match HttpServletRequest.getRequestURL, whose result is a mutable
   * buffer the caller may append to.
   */
  protected abstract StringBuffer getRequestURLImpl(Object taintedRequest);
  protected abstract String getServletPathImpl(Object taintedRequest);
  protected abstract Enumeration getHeadersImpl(Object taintedRequest, String param);
  protected abstract Enumeration getHeaderNamesImpl(Object taintedRequest);
  protected abstract Object[] getCookiesImpl(Object taintedRequest);
  /**
   * Unlike the accessors above, this one also receives the servlet the call was made on, alongside
   * the request and response.
   */
  protected abstract void serviceImpl(Object servlet, Object taintedRequest, Object tloResponse) throws Exception, IOException;

  /**
   * Response-side operations take the response first. Separate int and long content-length methods
   * exist because the servlet API declares both variants.
   */
  protected abstract void setContentLengthImpl(Object tloResponse, int i);
  protected abstract void setContentLengthLongImpl(Object tloResponse, long i);
  protected abstract void setHeaderImpl(Object tloResponse, String header, String value);
  protected abstract void addHeaderImpl(Object tloResponse, String header, String value);
  /**
   * The cookie is typed Object, so no javax.servlet.http.Cookie reference is needed to compile
   * this class.
   */
  protected abstract void addCookieImpl(Object tloResponse, Object tsCookie);
  protected abstract void sendRedirectImpl(Object tloResponse, String location) throws IOException;
  protected abstract Object getWriterImpl(Object tloResponse) throws IOException;
  /**
   * Typed as java.io.OutputStream rather than Object, so the subclass must return an OutputStream;
   * ServletOutputStream qualifies as one.
   */
  protected abstract OutputStream getOutputStreamImpl(Object tloResponse) throws IOException;

  /**
   * JSP PageContext operations; both return the page's writer object typed as Object.
   */
  protected abstract Object getOutImpl(Object tloPageContext);
  protected abstract Object popBodyImpl(Object tloPageContext);


  @InvokeHookFor(method = "javax/servlet/Filter.doFilter(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V")
  public static void doFilter(Object thiz, Object request, Object response, Object chain) throws Exception, IOException {
    // The object the intercepted call was made on always arrives first, followed by the call's own
    // arguments, and every hook in this class keeps that shape; here all four go to doFilterImpl
    // and its exceptions propagate uncaught.
    impl.doFilterImpl(thiz, request, response, chain);
  }

  @InvokeHookFor(method = "javax/servlet/ServletRequest.getParameter(Ljava/lang/String;)Ljava/lang/String;", types = "javax/servlet/http/HttpServletRequest")
  public static String getParameter(Object taintedRequest, String param) {
    // param is forwarded as given, including null; whatever the subclass returns goes straight
    // back to the caller.
    return impl.getParameterImpl(taintedRequest, param);
  }

  @InvokeHookFor(method = "javax/servlet/ServletRequest.getParameterValues(Ljava/lang/String;)[Ljava/lang/String;", types = "javax/servlet/http/HttpServletRequest")
  public static String[] getParameterValues(Object taintedRequest, String param) {
    // The array from the subclass is returned without copying, so changes to it made by the caller
    // are seen by anything else that holds the same array.
    return impl.getParameterValuesImpl(taintedRequest, param);
  }

  @InvokeHookFor(method = "javax/servlet/ServletRequest.getParameterMap()Ljava/util/Map;", types = "javax/servlet/http/HttpServletRequest")
  public static Object getParameterMap(Object taintedRequest) {
    return impl.getParameterMapImpl(taintedRequest);
  }

  @InvokeHookFor(method = "javax/servlet/ServletRequest.getParameterNames()Ljava/util/Enumeration;", types = "javax/servlet/http/HttpServletRequest")
  public static Enumeration getParameterNames(Object taintedRequest) {
    return impl.getParameterNamesImpl(taintedRequest);
  }

  @InvokeHookFor(method = "javax/servlet/ServletRequest.getReader()Ljava/io/BufferedReader;", types = "javax/servlet/http/HttpServletRequest")
  public static Object getReader(Object taintedRequest) throws IOException{
    // IOException from the subclass passes through, matching the throws clause of
    // ServletRequest.getReader.
    return impl.getReaderImpl(taintedRequest);
  }

  @InvokeHookFor(method = "javax/servlet/ServletRequest.getInputStream()Ljavax/servlet/ServletInputStream;", types = "javax/servlet/http/HttpServletRequest")
  public static Object getInputStream(Object taintedRequest) throws IOException {
    // IOException passes through as for getReader.
    return impl.getInputStreamImpl(taintedRequest);
  }

  @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getSession(Z)Ljavax/servlet/http/HttpSession;")
  public static Object getSession(Object taintedRequest, boolean create) {
    // With create false the servlet contract allows a null session; the hook returns whatever the
    // subclass returns, null included.
    return impl.getSessionImpl(taintedRequest, create);
  }

  @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getSession()Ljavax/servlet/http/HttpSession;")
  public static Object getSession(Object taintedRequest) {
    return impl.getSessionImpl(taintedRequest);
  }

  @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getHeader(Ljava/lang/String;)Ljava/lang/String;")
  public static String getHeader(Object taintedRequest, String param) {
    return impl.getHeaderImpl(taintedRequest, param);
  }

  @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getMethod()Ljava/lang/String;")
  public static String getMethod(Object taintedRequest) {
    return impl.getMethodImpl(taintedRequest);
  }

  @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getPathInfo()Ljava/lang/String;")
  public static String getPathInfo(Object taintedRequest) {
    return impl.getPathInfoImpl(taintedRequest);
  }

  @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getPathTranslated()Ljava/lang/String;")
  public static String getPathTranslated(Object taintedRequest) {
    return impl.getPathTranslatedImpl(taintedRequest);
  }

  @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getQueryString()Ljava/lang/String;")
  public static String getQueryString(Object taintedRequest) {
    return impl.getQueryStringImpl(taintedRequest);
  }

  @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getRequestURI()Ljava/lang/String;")
  public static String getRequestURI(Object taintedRequest) {
    return impl.getRequestURIImpl(taintedRequest);
  }

  @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getRequestURL()Ljava/lang/StringBuffer;")
  public static StringBuffer getRequestURL(Object taintedRequest) {
    // The StringBuffer from the subclass is returned as is, so a caller that appends to it
    // modifies that same buffer.
    return impl.getRequestURLImpl(taintedRequest);
  }

  @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getServletPath()Ljava/lang/String;")
  public static String getServletPath(Object taintedRequest) {
    return impl.getServletPathImpl(taintedRequest);
  }

  @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getHeaders(Ljava/lang/String;)Ljava/util/Enumeration;")
  public static Enumeration getHeaders(Object taintedRequest, String param) {
    return impl.getHeadersImpl(taintedRequest, param);
  }

  @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getHeaderNames()Ljava/util/Enumeration;")
  public static Enumeration getHeaderNames(Object taintedRequest) {
    return impl.getHeaderNamesImpl(taintedRequest);
  }

  @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getCookies()[Ljavax/servlet/http/Cookie;")
  public static Object[] getCookies(Object taintedRequest) {
    // The servlet API returns null when a request has no cookies; any null from the subclass is
    // passed back unchanged.
    return impl.getCookiesImpl(taintedRequest);
  }

  @InvokeHookFor(method = "javax/servlet/Servlet.service(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V", types = "javax/servlet/http/HttpServlet")
  public static void service(Object servlet, Object taintedRequest, Object tloResponse) throws Exception, IOException {
    // The servlet, request and response all reach serviceImpl; any Exception it throws propagates
    // to the caller.
    impl.serviceImpl(servlet, taintedRequest, tloResponse);
  }

  @InvokeHookFor(method = "javax/servlet/http/HttpServletResponse.setHeader(Ljava/lang/String;Ljava/lang/String;)V")
  public static void setHeader(Object tloResponse, String header, String value) {
    // setHeader and addHeader stay separate hooks because the servlet API gives them different
    // semantics: one replaces existing values and the other appends.
    impl.setHeaderImpl(tloResponse, header, value);
  }

  @InvokeHookFor(method = "javax/servlet/http/HttpServletResponse.addHeader(Ljava/lang/String;Ljava/lang/String;)V")
  public static void addHeader(Object tloResponse, String header, String value) {
    impl.addHeaderImpl(tloResponse, header, value);
  }

  @InvokeHookFor(method = "javax/servlet/http/HttpServletResponse.addCookie(Ljavax/servlet/http/Cookie;)V")
  public static void addCookie(Object tloResponse, Object tsCookie) {
    impl.addCookieImpl(tloResponse, tsCookie);
  }

  @InvokeHookFor(method = "javax/servlet/http/HttpServletResponse.sendRedirect(Ljava/lang/String;)V")
  public static void sendRedirect(Object tloResponse, String location) throws IOException {
    // IOException from sendRedirectImpl reaches the caller, as HttpServletResponse.sendRedirect
    // declares.
    impl.sendRedirectImpl(tloResponse, location);
  }

  @InvokeHookFor(method = "javax/servlet/ServletResponse.setContentLength(I)V", types = "javax/servlet/http/HttpServletResponse")
  public static void setContentLength(Object tloResponse, int i) {
    // The int length is forwarded without conversion; the long variant below likewise keeps its
    // full range.
    impl.setContentLengthImpl(tloResponse, i);
  }

  @InvokeHookFor(method = "javax/servlet/ServletResponse.setContentLengthLong(J)V", types = "javax/servlet/http/HttpServletResponse")
  public static void setContentLengthLong(Object tloResponse, long i) {
    impl.setContentLengthLongImpl(tloResponse, i);
  }

  @InvokeHookFor(method = "javax/servlet/ServletResponse.getWriter()Ljava/io/PrintWriter;", types = "javax/servlet/http/HttpServletResponse")
  public static Object getWriter(Object tloResponse) throws IOException {
    // Returned as Object although the target returns PrintWriter; IOException from the subclass
    // propagates.
    return impl.getWriterImpl(tloResponse);
  }

  @InvokeHookFor(method = "javax/servlet/ServletResponse.getOutputStream()Ljavax/servlet/ServletOutputStream;", types = "javax/servlet/http/HttpServletResponse")
  public static OutputStream getOutputStream(Object tloResponse) throws IOException {
    return impl.getOutputStreamImpl(tloResponse);
  }


  @InvokeHookFor(method = "javax/servlet/jsp/PageContext.getOut()Ljavax/servlet/jsp/JspWriter;", types = "javax/servlet/jsp/JspContext")
  public static Object getOut(Object tloPageContext) {
    // getOut and popBody both forward only the page context and return the subclass's writer
    // object unchanged.
    return impl.getOutImpl(tloPageContext);
  }

  @InvokeHookFor(method = "javax/servlet/jsp/PageContext.popBody()Ljavax/servlet/jsp/JspWriter;", types = "javax/servlet/jsp/JspContext")
  public static Object popBody(Object tloPageContext) {
    return impl.popBodyImpl(tloPageContext);
  }


}
