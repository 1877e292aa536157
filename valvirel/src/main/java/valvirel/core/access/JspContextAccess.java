package valvirel.core.access;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Calls javax.servlet.jsp.JspContext and PageContext methods by descriptor; each handle resolves
 * against the loader of the context it is called on.
 */
@SuppressWarnings("UnusedDeclaration")
public class JspContextAccess extends Access {

  @KeepClassMember
  private static JspContextAccess access;

  public static void install(JspContextAccess access) {
    Access.checkInstall(JspContextAccess.access, access);
    JspContextAccess.access = access;
  }

  public static JspContextAccess get() {
    return access;
  }

  //JspWriter getOut()
  final MegamorphicMethod getOut
      = new MegamorphicMethod("javax/servlet/jsp/JspContext.getOut()Ljavax/servlet/jsp/JspWriter;");

  /**
   * The writer returned changes after pushBody and popBody, so it is not to be cached across them.
   */
  public Object getOut(Object instance) {
    return getOut.invoke(instance);
  }

  //JspWriter popBody()
  final MegamorphicMethod popBody
      = new MegamorphicMethod("javax/servlet/jsp/JspContext.popBody()Ljavax/servlet/jsp/JspWriter;");

  /**
   * Returns the writer that was current before the last pushBody; getOut returns the same writer
   * afterwards.
   */
  public Object popBody(Object instance) {
    return popBody.invoke(instance);
  }

  //ServletResponse getResponse(), declared by PageContext
  final MegamorphicMethod getResponse
      = new MegamorphicMethod("javax/servlet/jsp/PageContext.getResponse()Ljavax/servlet/ServletResponse;");

  /**
   * getResponse is declared on PageContext, not JspContext, so the instance must be a PageContext.
   */
  public Object getResponse(Object instance) {
    return getResponse.invoke(instance);
  }
}
