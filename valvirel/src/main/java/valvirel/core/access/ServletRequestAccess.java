package valvirel.core.access;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Calls javax.servlet.ServletRequest and HttpServletRequest methods by descriptor; each handle
 * resolves against the loader of the request it is called on. Methods named ...OrNull wrap servlet
 * methods that return null when the value is absent.
 */
@SuppressWarnings("UnusedDeclaration")
public class ServletRequestAccess extends Access {

  @KeepClassMember
  private static ServletRequestAccess access;

  public static void install(ServletRequestAccess access) {
    Access.checkInstall(ServletRequestAccess.access, access);
    ServletRequestAccess.access = access;
  }

  public static ServletRequestAccess get() {
    return access;
  }

  //String getMethod()
  final MegamorphicMethod getMethod
      = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getMethod()Ljava/lang/String;");

  /**
   * Type test goes through the getMethod handle, which HttpServletRequest declares itself.
   */
  public boolean isHttpServletRequest(Object instance) {
    // False for a plain ServletRequest; methods whose handles name HttpServletRequest need a
    // request that passes this test.
    return getMethod.isInstanceOf(instance);
  }

  public String getMethod(Object instance) {
    return getMethod.invokeString(instance);
  }

  //String getContentType()
  final MegamorphicMethod getContentType
      = new MegamorphicMethod("javax/servlet/ServletRequest.getContentType()Ljava/lang/String;");

  public String getContentTypeOrNull(Object instance) {
    // Null when the request declares no content type.
    return getContentType.invokeString(instance);
  }

  //Cookie[] getCookies()
  final MegamorphicMethod getCookies
      = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getCookies()[Ljavax/servlet/http/Cookie;");

  public Object[] getCookies(Object instance) {
    // The array is null, not empty, when the request carries no cookies.
    return (Object[]) getCookies.invoke(instance);
  }

  //String getHeader(String name)
  final MegamorphicMethod getHeader
      = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getHeader(Ljava/lang/String;)Ljava/lang/String;");

  public String getHeader(Object instance, String name) {
    // Null when the header is absent; the name is matched without regard to case.
    return getHeader.invokeString(instance, name);
  }

  //Enumeration<String> getHeaderNames()
  final MegamorphicMethod getHeaderNames
      = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getHeaderNames()Ljava/util/Enumeration;");

  public Object getHeaderNamesOrNull(Object instance) {
    // Null when the container does not allow header access.
    return getHeaderNames.invoke(instance);
  }

  //Enumeration<String> getHeaders(String name)
  final MegamorphicMethod getHeaders
      = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getHeaders(Ljava/lang/String;)Ljava/util/Enumeration;");

  public Object getHeadersOrNull(Object instance, String name) {
    // Empty when no header of that name was sent, null when the container denies header access.
    return getHeaders.invoke(instance, name);
  }

  //ServletInputStream getInputStream()
  final MegamorphicMethod getInputStream
      = new MegamorphicMethod("javax/servlet/ServletRequest.getInputStream()Ljavax/servlet/ServletInputStream;");

  public Object getInputStream(Object instance) {
    // A request hands out either its input stream or its reader; asking for the other throws
    // IllegalStateException.
    return getInputStream.invoke(instance);
  }

  //BufferedReader getReader()
  final MegamorphicMethod getReader
      = new MegamorphicMethod("javax/servlet/ServletRequest.getReader()Ljava/io/BufferedReader;");

  public Object getReader(Object instance) {
    // Reading the body through either one can leave form parameters of a POST unavailable to the
    // parameter methods.
    return getReader.invoke(instance);
  }

  //String getLocalAddr()
  final MegamorphicMethod getLocalAddr
      = new MegamorphicMethod("javax/servlet/ServletRequest.getLocalAddr()Ljava/lang/String;");

  public String getLocalAddr(Object instance) {
    return getLocalAddr.invokeString(instance);
  }

  //String getLocalName()
  final MegamorphicMethod getLocalName
      = new MegamorphicMethod("javax/servlet/ServletRequest.getLocalName()Ljava/lang/String;");

  public String getLocalName(Object instance) {
    return getLocalName.invokeString(instance);
  }

  //int getLocalPort()
  final MegamorphicMethod getLocalPort
      = new MegamorphicMethod("javax/servlet/ServletRequest.getLocalPort()I");

  public int getLocalPort(Object instance) {
    return getLocalPort.invokeInt(instance);
  }

  //String getRemoteAddr()
  final MegamorphicMethod getRemoteAddr
      = new MegamorphicMethod("javax/servlet/ServletRequest.getRemoteAddr()Ljava/lang/String;");

  public String getRemoteAddr(Object instance) {
    // Address of the direct peer, which is a proxy's address when one sits in between.
    return getRemoteAddr.invokeString(instance);
  }

  //String getRemoteUser()
  final MegamorphicMethod getRemoteUser
      = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getRemoteUser()Ljava/lang/String;");

  public String getRemoteUserOrNull(Object instance) {
    return getRemoteUser.invokeString(instance);
  }

  //String getServerName()
  final MegamorphicMethod getServerName
      = new MegamorphicMethod("javax/servlet/ServletRequest.getServerName()Ljava/lang/String;");

  public String getServerName(Object instance) {
    return getServerName.invokeString(instance);
  }

  //String getRequestURI()
  final MegamorphicMethod getRequestURI
      = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getRequestURI()Ljava/lang/String;");

  public String getRequestURI(Object instance) {
    // Not decoded and without the query string: for GET /app/a%20b?x=1 this returns /app/a%20b.
    return getRequestURI.invokeString(instance);
  }

  //StringBuffer getRequestURL()
  final MegamorphicMethod getRequestURL
      = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getRequestURL()Ljava/lang/StringBuffer;");

  public StringBuffer getRequestURL(Object instance) {
    // Excludes the query string.
    return (StringBuffer) getRequestURL.invoke(instance);
  }

  //String getServletPath()
  final MegamorphicMethod getServletPath
      = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getServletPath()Ljava/lang/String;");

  public String getServletPath(Object instance) {
    return getServletPath.invokeString(instance);
  }

  //String getPathInfo()
  final MegamorphicMethod getPathInfo
      = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getPathInfo()Ljava/lang/String;");

  public String getPathInfoOrNull(Object instance) {
    // Null when the URI has nothing after the servlet path.
    return getPathInfo.invokeString(instance);
  }

  //String getPathTranslated()
  final MegamorphicMethod getPathTranslated
      = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getPathTranslated()Ljava/lang/String;");

  public String getPathTranslatedOrNull(Object instance) {
    return getPathTranslated.invokeString(instance);
  }

  //String getQueryString()
  final MegamorphicMethod getQueryString
      = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getQueryString()Ljava/lang/String;");

  public String getQueryStringOrNull(Object instance) {
    // Not decoded, so x=a%20b comes back with %20 intact.
    return getQueryString.invokeString(instance);
  }

  //Map<String, String[]> getParameterMap()
  final MegamorphicMethod getParameterMap
      = new MegamorphicMethod("javax/servlet/ServletRequest.getParameterMap()Ljava/util/Map;");

  public Object getParameterMap(Object instance) {
    // Values are String[]; the map cannot be changed and can be walked with MapAccess.
    return getParameterMap.invoke(instance);
  }

  //Enumeration<String> getParameterNames()
  final MegamorphicMethod getParameterNames
      = new MegamorphicMethod("javax/servlet/ServletRequest.getParameterNames()Ljava/util/Enumeration;");

  public Object getParameterNames(Object instance) {
    return getParameterNames.invoke(instance);
  }

  //String getParameter(String name)
  final MegamorphicMethod getParameter
      = new MegamorphicMethod("javax/servlet/ServletRequest.getParameter(Ljava/lang/String;)Ljava/lang/String;");

  public String getParameterOrNull(Object instance, String name) {
    // With several values for the name, only the first is returned.
    return getParameter.invokeString(instance, name);
  }

  //String[] getParameterValues(String name)
  final MegamorphicMethod getParameterValues
      = new MegamorphicMethod("javax/servlet/ServletRequest.getParameterValues(Ljava/lang/String;)[Ljava/lang/String;");

  public String[] getParameterValues(Object instance, String name) {
    // Null when the parameter is absent.
    return (String[]) getParameterValues.invoke(instance, name);
  }

  //HttpSession getSession(boolean create)
  final MegamorphicMethod getSession
      = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getSession(Z)Ljavax/servlet/http/HttpSession;");

  public Object getSessionOrNull(Object instance, boolean create) {
    // With create false, null when no session exists; with create true, a new session is made if
    // needed.
    return getSession.invoke(instance, create);
  }

  //Principal getUserPrincipal()
  final MegamorphicMethod getUserPrincipal
      = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getUserPrincipal()Ljava/security/Principal;");

  public Object getUserPrincipalOrNull(Object instance) {
    // Null when the user is not authenticated.
    return getUserPrincipal.invoke(instance);
  }
}
