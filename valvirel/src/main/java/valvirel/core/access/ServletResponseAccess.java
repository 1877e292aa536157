package valvirel.core.access;

import java.io.IOException;
import java.io.OutputStream;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Calls javax.servlet.ServletResponse and HttpServletResponse methods by descriptor; each handle
 * resolves against the loader of the response it is called on.
 */
@SuppressWarnings("UnusedDeclaration")
public class ServletResponseAccess extends Access {

  @KeepClassMember
  private static ServletResponseAccess access;

  public static void install(ServletResponseAccess access) {
    Access.checkInstall(ServletResponseAccess.access, access);
    ServletResponseAccess.access = access;
  }

  public static ServletResponseAccess get() {
    return access;
  }

  //void setHeader(String name, String value)
  final MegamorphicMethod setHeader
      = new MegamorphicMethod("javax/servlet/http/HttpServletResponse.setHeader(Ljava/lang/String;Ljava/lang/String;)V");

  /**
   * Type test goes through the setHeader handle, which HttpServletResponse declares itself.
   */
  public boolean isHttpServletResponse(Object instance) {
    // False for a plain ServletResponse; the header, cookie, sendError and sendRedirect methods
    // need an HttpServletResponse.
    return setHeader.isInstanceOf(instance);
  }

  public void setHeader(Object instance, String name, String value) {
    // Replaces every earlier value of the header, where addHeader keeps them and adds another.
    setHeader.invoke(instance, name, value);
  }

  //void addHeader(String name, String value)
  final MegamorphicMethod addHeader
      = new MegamorphicMethod("javax/servlet/http/HttpServletResponse.addHeader(Ljava/lang/String;Ljava/lang/String;)V");

  public void addHeader(Object instance, String name, String value) {
    addHeader.invoke(instance, name, value);
  }

  //void addCookie(Cookie cookie)
  final MegamorphicMethod addCookie
      = new MegamorphicMethod("javax/servlet/http/HttpServletResponse.addCookie(Ljavax/servlet/http/Cookie;)V");

  public void addCookie(Object instance, Object cookie) {
    addCookie.invoke(instance, cookie);
  }

  //String getContentType()
  final MegamorphicMethod getContentType
      = new MegamorphicMethod("javax/servlet/ServletResponse.getContentType()Ljava/lang/String;");

  public String getContentType(Object instance) {
    // Null until a content type has been set on the response.
    return getContentType.invokeString(instance);
  }

  //ServletOutputStream getOutputStream()
  final MegamorphicMethod getOutputStream
      = new MegamorphicMethod("javax/servlet/ServletResponse.getOutputStream()Ljavax/servlet/ServletOutputStream;");

  public OutputStream getOutputStream(Object instance) throws IOException {
    // A response hands out either its output stream or its writer; asking for the other throws
    // IllegalStateException.
    return (OutputStream) getOutputStream.invoke(instance);
  }

  //PrintWriter getWriter()
  final MegamorphicMethod getWriter
      = new MegamorphicMethod("javax/servlet/ServletResponse.getWriter()Ljava/io/PrintWriter;");

  public Object getWriter(Object instance) throws IOException {
    return getWriter.invoke(instance);
  }

  //void sendError(int sc, String msg)
  final MegamorphicMethod sendError
      = new MegamorphicMethod("javax/servlet/http/HttpServletResponse.sendError(ILjava/lang/String;)V");

  public void sendError(Object instance, int sc, String msg) throws IOException {
    // Throws IllegalStateException once the response is committed, and commits it itself.
    sendError.invoke(instance, sc, msg);
  }

  //void sendRedirect(String location)
  final MegamorphicMethod sendRedirect
      = new MegamorphicMethod("javax/servlet/http/HttpServletResponse.sendRedirect(Ljava/lang/String;)V");

  public void sendRedirect(Object instance, String location) throws IOException {
    // Same commit rule as sendError; a relative location is resolved against the request URL.
    sendRedirect.invoke(instance, location);
  }

  //void setContentLength(int len)
  final MegamorphicMethod setContentLength
      = new MegamorphicMethod("javax/servlet/ServletResponse.setContentLength(I)V");

  public void setContentLength(Object instance, int len) {
    // An int length caps this at Integer.MAX_VALUE bytes.
    setContentLength.invoke(instance, len);
  }
}
