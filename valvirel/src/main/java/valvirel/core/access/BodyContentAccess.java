/*
 * Single installed bridge to the JSP BodyContent type. Each wrapped method is looked up from a JVM
 * method descriptor held in a MegamorphicMethod field, and the public methods pass an Object
 * instance and its arguments on to that handle. Because instances are typed as Object, this class
 * names the JSP types only inside descriptor strings.
 */
package valvirel.core.access;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

@SuppressWarnings("UnusedDeclaration")
public class BodyContentAccess extends Access {

  @KeepClassMember
  private static BodyContentAccess access;

  /**
   * Checked through Access.checkInstall, which rejects a null value or a second install, before
   * the static field is written.
   */
  public static void install(BodyContentAccess access) {
    Access.checkInstall(BodyContentAccess.access, access);
    BodyContentAccess.access = access;
  }

  public static BodyContentAccess get() {
    return access;
  }

  //void clearBody()
  final MegamorphicMethod clearBody
      = new MegamorphicMethod("javax/servlet/jsp/tagext/BodyContent.clearBody()V");

  /**
   * Delegates the type test to the getEnclosingWriter handle, whose descriptor names BodyContent
   * as the owner.
   */
  public boolean isInstanceOf(Object instance) {
    return getEnclosingWriter.isInstanceOf(instance);
  }

  public void clearBody(Object instance) {
    clearBody.invoke(instance);
  }

  //JspWriter getEnclosingWriter()
  final MegamorphicMethod getEnclosingWriter
      = new MegamorphicMethod(
          "javax/servlet/jsp/tagext/BodyContent.getEnclosingWriter()Ljavax/servlet/jsp/JspWriter;");

  public Object getEnclosingWriter(Object instance) {
    return getEnclosingWriter.invoke(instance);
  }

  //Reader getReader()
  final MegamorphicMethod getReader
      = new MegamorphicMethod("javax/servlet/jsp/tagext/BodyContent.getReader()Ljava/io/Reader;");

  public Object getReader(Object instance) {
    return getReader.invoke(instance);
  }

  //String getString()
  final MegamorphicMethod getString
      = new MegamorphicMethod("javax/servlet/jsp/tagext/BodyContent.getString()Ljava/lang/String;");

  /**
   * Uses invokeString, so the result comes back typed as String, unlike getReader and
   * getEnclosingWriter, which return plain Object.
   */
  public String getString(Object instance) {
    return getString.invokeString(instance);
  }

  //void writeOut(Writer out)
  final MegamorphicMethod writeOut
      = new MegamorphicMethod("javax/servlet/jsp/tagext/BodyContent.writeOut(Ljava/io/Writer;)V");

  public void writeOut(Object instance, Object out) {
    writeOut.invoke(instance, out);
  }
}
