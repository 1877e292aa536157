package valvirel.core.access;

import java.io.IOException;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Calls javax.servlet.Filter.doFilter by descriptor, resolved against the loader of the filter.
 */
@SuppressWarnings("UnusedDeclaration")
public class FilterAccess extends Access {

  @KeepClassMember
  private static FilterAccess access;

  public static void install(FilterAccess access) {
    Access.checkInstall(FilterAccess.access, access);
    FilterAccess.access = access;
  }

  public static FilterAccess get() {
    return access;
  }

  //void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
  final MegamorphicMethod doFilter
      = new MegamorphicMethod(
          "javax/servlet/Filter.doFilter(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V");

  /**
   * A ServletException from the filter reaches the caller unwrapped, though it is not declared.
   */
  public void doFilter(Object filter, Object request, Object response, Object chain) throws IOException {
    // The filter's loader decides which javax.servlet the descriptor resolves to, so filters of
    // different web applications each get their own Filter class.
    doFilter.invoke(filter, request, response, chain);
  }
}
