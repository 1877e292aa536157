package valvirel.core.access;

import java.util.Locale;

import valvirel.core.env.KeepClassMember;

/**
 * This class holds some methods of
 * {@link Locale}
 */
@SuppressWarnings("UnusedDeclaration")
public class LocaleAccess extends Access {

  @KeepClassMember
  private static LocaleAccess access;

  public static void install(LocaleAccess access) {
    Access.checkInstall(LocaleAccess.access, access);
    LocaleAccess.access = access;
  }

  public static LocaleAccess get() {
    return access;
  }

  /**
   * Returns the default formatting locale, the one PrintWriter.printf and format use when no
   * locale is given.
   */
  public Object getDefault() {
    // The FORMAT default can differ from Locale.getDefault() once it is set on its own through
    // Locale.setDefault(Category, Locale).
    return Locale.getDefault(Locale.Category.FORMAT);
  }
}
