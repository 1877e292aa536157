package valvirel.core.access;

import java.io.IOException;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Calls javax.servlet.Servlet.service by descriptor, resolved against the loader of the servlet.
 */
@SuppressWarnings("UnusedDeclaration")
public class ServletAccess extends Access {

  @KeepClassMember
  private static ServletAccess access;

  /**
   * checkInstall sees the installed and the new instance before the field changes.
   */
  public static void install(ServletAccess access) {
    Access.checkInstall(ServletAccess.access, access);
    ServletAccess.access = access;
  }

  public static ServletAccess get() {
    return access;
  }

  //void service(ServletRequest request, ServletResponse response)
  final MegamorphicMethod service
      = new MegamorphicMethod(
          "javax/servlet/Servlet.service(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V");

  /**
   * A ServletException from the servlet reaches the caller unwrapped, though it is not declared.
   */
  public void service(Object servlet, Object request, Object response) throws IOException {
    // Only javax.servlet.Servlet implementations match this descriptor; a jakarta.servlet servlet
    // is a different type.
    service.invoke(servlet, request, response);
  }
}
