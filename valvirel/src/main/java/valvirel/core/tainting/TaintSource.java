package valvirel.core.tainting;

import java.util.EnumSet;

/**
 * This is a list of sources for taint data.
 */
public enum TaintSource {
  /**
   * Taint data from message handlers of the form (javax.servlet.Service)s.
   */
  SERVLET,

  /**
   * Taint data from HTTP handlers of the form (javax.servlet.http.HttpService)s.
   */
  HTTP_SERVLET,

  /**
   * Taint data that arrives as part of HTTP cookies.
   */
  HTTP_COOKIE,

  /**
   * Taint data that arrives as a result of a database query.
   */
  DATABASE,

  /**
   * Taint data that arrives from deserialization.
   */
  JAVA_DESERIALIZATION,

  /**
   * Taint data that arrives from XML deserialization.
   */
  XML_DESERIALIZATION,

  /**
   * Taint data from a built-in self-test.
   */
  BUILT_IN_SELF_TEST;


  /**
   * Only the servlet, HTTP servlet and cookie sources are in this default set. DATABASE,
   * deserialization and self-test data are tainted only when a source set that includes them is
   * chosen.
   */
  public static final EnumSet<TaintSource> DEFAULT_SOURCES =
      EnumSet.of(
          SERVLET,
          HTTP_SERVLET,
          HTTP_COOKIE
      );


  /**
   * Because allOf is used, any constant added to the enum later is included here automatically.
   */
  public static final EnumSet<TaintSource> ALL_SOURCES = EnumSet.allOf(TaintSource.class);

}
