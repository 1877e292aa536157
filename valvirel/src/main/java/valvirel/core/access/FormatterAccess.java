package valvirel.core.access;

import java.util.Formatter;
import java.util.Locale;

import valvirel.core.env.KeepClassMember;

/**
 * This class holds some methods of
 * {@link Formatter}
 */
@SuppressWarnings("UnusedDeclaration")
public class FormatterAccess extends Access {

  @KeepClassMember
  private static FormatterAccess access;

  public static void install(FormatterAccess access) {
    Access.checkInstall(FormatterAccess.access, access);
    FormatterAccess.access = access;
  }

  public static FormatterAccess get() {
    return access;
  }

  /**
   * Returns a formatter that writes its output to the given Appendable with the given locale.
   */
  public Object newFormatter(Object appendable, Object locale) {
    // Object parameters spare callers from naming Appendable or Locale; an argument of another
    // type fails with ClassCastException.
    return new Formatter((Appendable) appendable, (Locale) locale);
  }

  public Object locale(Object formatter) {
    return ((Formatter) formatter).locale();
  }

  /**
   * As with Formatter itself, an IOException from the destination is kept by the formatter and
   * not thrown.
   */
  public Object format(Object formatter, Object locale, String format, Object[] args) {
    // The locale given applies to this call only, not to the formatter; the formatter itself is
    // returned.
    return ((Formatter) formatter).format((Locale) locale, format, args);
  }
}
