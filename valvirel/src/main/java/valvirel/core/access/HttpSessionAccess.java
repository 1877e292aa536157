/*
 * Wraps six HttpSession calls as instance methods that take the target session as Object: reading
 * and writing attributes, listing attribute names, getting the id, testing isNew and invalidating.
 * Each wrapper forwards its arguments to its own MegamorphicMethod field, which is built from a
 * JVM descriptor string such as (Ljava/lang/String;)Ljava/lang/Object;, meaning it takes a String
 * and returns an Object. The single shared instance lives in a static field that install sets and
 * get reads back.
 */
package valvirel.core.access;

import java.util.Enumeration;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Calls javax.servlet.http.HttpSession methods by descriptor; each handle resolves against the
 * loader of the session it is called on.
 */
@SuppressWarnings("UnusedDeclaration")
public class HttpSessionAccess extends Access {

  @KeepClassMember
  private static HttpSessionAccess access;

  /**
   * Access.checkInstall receives the slot's old value, so the check has to run before the
   * assignment replaces it.
   */
  public static void install(HttpSessionAccess access) {
    Access.checkInstall(HttpSessionAccess.access, access);
    HttpSessionAccess.access = access;
  }

  /**
   * Returns null until install has run.
   */
  public static HttpSessionAccess get() {
    return access;
  }

  //Object getAttribute(String name)
  final MegamorphicMethod getAttribute
      = new MegamorphicMethod("javax/servlet/http/HttpSession.getAttribute(Ljava/lang/String;)Ljava/lang/Object;");

  public Object getAttribute(Object instance, String name) {
    return getAttribute.invoke(instance, name);
  }

  //Enumeration<String> getAttributeNames()
  final MegamorphicMethod getAttributeNames
      = new MegamorphicMethod("javax/servlet/http/HttpSession.getAttributeNames()Ljava/util/Enumeration;");

  /**
   * The untyped result of invoke is cast to Enumeration, so a result of any other type fails here
   * with ClassCastException.
   */
  public Enumeration getAttributeNames(Object instance) {
    return (Enumeration) getAttributeNames.invoke(instance);
  }

  //void setAttribute(String name, Object value)
  final MegamorphicMethod setAttribute
      = new MegamorphicMethod("javax/servlet/http/HttpSession.setAttribute(Ljava/lang/String;Ljava/lang/Object;)V");

  public void setAttribute(Object instance, String name, Object value) {
    setAttribute.invoke(instance, name, value);
  }

  //String getId()
  final MegamorphicMethod getId
      = new MegamorphicMethod("javax/servlet/http/HttpSession.getId()Ljava/lang/String;");

  public String getId(Object instance) {
    return getId.invokeString(instance);
  }

  //void invalidate()
  final MegamorphicMethod invalidate
      = new MegamorphicMethod("javax/servlet/http/HttpSession.invalidate()V");

  public void invalidate(Object instance) {
    invalidate.invoke(instance);
  }

  //boolean isNew()
  final MegamorphicMethod isNew
      = new MegamorphicMethod("javax/servlet/http/HttpSession.isNew()Z");

  public boolean isNew(Object instance) {
    return isNew.invokeBoolean(instance);
  }
}
