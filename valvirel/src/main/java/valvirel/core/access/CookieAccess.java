package valvirel.core.access;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Calls javax.servlet.http.Cookie methods by descriptor; each handle resolves against the loader
 * of the cookie it is called on.
 */
@SuppressWarnings("UnusedDeclaration")
public class CookieAccess extends Access {

  /**
   * Set once through install and read by the static helpers, which therefore need install to have
   * run first.
   */
  @KeepClassMember
  private static CookieAccess access;

  /**
   * checkInstall is given the accessor already in place, so it runs before the field is replaced.
   */
  public static void install(CookieAccess access) {
    Access.checkInstall(CookieAccess.access, access);
    CookieAccess.access = access;
  }

  public static CookieAccess get() {
    return access;
  }

  /**
   * Returns the value of the first cookie with the given name, or null when the array is null or
   * holds no such cookie.
   */
  public static String getCookieValue(Object[] cookies, String name) {
    // A null array gives null, not an exception; null elements are skipped below.
    if (cookies == null) return null;
    for (Object cookie : cookies) {
      // name.equals is called on the given name, so name must not be null once a non-null cookie
      // is reached.
      if (cookie != null && name.equals(access.getName(cookie))) {
        return access.getValue(cookie);
      }
    }
    return null;
  }

  //String getName()
  final MegamorphicMethod getName
      = new MegamorphicMethod("javax/servlet/http/Cookie.getName()Ljava/lang/String;");

  public String getName(Object instance) {
    return getName.invokeString(instance);
  }

  //String getValue()
  final MegamorphicMethod getValue
      = new MegamorphicMethod("javax/servlet/http/Cookie.getValue()Ljava/lang/String;");

  public String getValue(Object instance) {
    return getValue.invokeString(instance);
  }

  //String getDomain()
  final MegamorphicMethod getDomain
      = new MegamorphicMethod("javax/servlet/http/Cookie.getDomain()Ljava/lang/String;");

  public String getDomain(Object instance) {
    return getDomain.invokeString(instance);
  }

  //void setDomain(String domain)
  final MegamorphicMethod setDomain
      = new MegamorphicMethod("javax/servlet/http/Cookie.setDomain(Ljava/lang/String;)V");

  public void setDomain(Object instance, String domain) {
    setDomain.invoke(instance, domain);
  }

  //String getPath()
  final MegamorphicMethod getPath
      = new MegamorphicMethod("javax/servlet/http/Cookie.getPath()Ljava/lang/String;");

  public String getPath(Object instance) {
    return getPath.invokeString(instance);
  }

  //void setPath(String uri)
  final MegamorphicMethod setPath
      = new MegamorphicMethod("javax/servlet/http/Cookie.setPath(Ljava/lang/String;)V");

  public void setPath(Object instance, String uri) {
    setPath.invoke(instance, uri);
  }

  //String getComment()
  final MegamorphicMethod getComment
      = new MegamorphicMethod("javax/servlet/http/Cookie.getComment()Ljava/lang/String;");

  public String getComment(Object instance) {
    return getComment.invokeString(instance);
  }

  //void setComment(String purpose)
  final MegamorphicMethod setComment
      = new MegamorphicMethod("javax/servlet/http/Cookie.setComment(Ljava/lang/String;)V");

  public void setComment(Object instance, String purpose) {
    setComment.invoke(instance, purpose);
  }

  //int getMaxAge() / void setMaxAge(int expiry)
  final MegamorphicMethod getMaxAge
      = new MegamorphicMethod("javax/servlet/http/Cookie.getMaxAge()I");
  /**
   * The max age, secure and version handles have no wrapper methods here; newCookie uses them.
   */
  final MegamorphicMethod setMaxAge
      = new MegamorphicMethod("javax/servlet/http/Cookie.setMaxAge(I)V");

  //boolean getSecure() / void setSecure(boolean flag)
  final MegamorphicMethod getSecure
      = new MegamorphicMethod("javax/servlet/http/Cookie.getSecure()Z");
  final MegamorphicMethod setSecure
      = new MegamorphicMethod("javax/servlet/http/Cookie.setSecure(Z)V");

  //int getVersion() / void setVersion(int v)
  final MegamorphicMethod getVersion
      = new MegamorphicMethod("javax/servlet/http/Cookie.getVersion()I");
  final MegamorphicMethod setVersion
      = new MegamorphicMethod("javax/servlet/http/Cookie.setVersion(I)V");

  /**
   * Constructor of the Cookie class last used; replaced when a template comes from another loader.
   */
  private volatile ConstructorAccess<Object> cookieConstructor;

  /**
   * Creates a Cookie of the template's loader with the given name and value, and copies the
   * template's max age, secure flag and version. Domain, path and comment are left to the caller.
   */
  public Object newCookie(Object template, String name, String value) {
    ConstructorAccess<Object> constructor = cookieConstructor;
    // The cached constructor is reused only while the template is an instance of its class; a
    // cookie of another loader forces a new lookup.
    if (constructor == null || constructor.getDeclaringClass() == null
        || !constructor.getDeclaringClass().isInstance(template)) {
      constructor = new ConstructorAccess<Object>(BuiltInSelfTest.SERVLET, template,
          "javax/servlet/http/Cookie.<init>(Ljava/lang/String;Ljava/lang/String;)V");
      // Threads that race here may each build a constructor; the last write wins, and each serves
      // its own template correctly.
      cookieConstructor = constructor;
    }

    Object cookie = constructor.newInstance(name, value);
    // Values are read from the template now, after the cookie is created; later changes to the
    // template do not reach the new cookie.
    setMaxAge.invoke(cookie, getMaxAge.invokeInt(template));
    setSecure.invoke(cookie, getSecure.invokeBoolean(template));
    setVersion.invoke(cookie, getVersion.invokeInt(template));
    return cookie;
  }
}
