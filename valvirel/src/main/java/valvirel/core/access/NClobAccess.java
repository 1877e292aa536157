/*
 * Reads a substring of an NClob passed as Object, through one MegamorphicMethod built against the
 * platform loader.
 */
package valvirel.core.access;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

@SuppressWarnings("UnusedDeclaration")
public final class NClobAccess extends Access {

  @KeepClassMember
  private static NClobAccess access;

  public static void install(NClobAccess access) {
    Access.checkInstall(NClobAccess.access, access);
    NClobAccess.access = access;
  }

  public static NClobAccess get() {
    return access;
  }

  //String getSubString(long pos, int length)
  final MegamorphicMethod getSubString_LongInt
      = new MegamorphicMethod(getPlatformLoader(), "java/sql/NClob.getSubString(JI)Ljava/lang/String;");

  /**
   * pos is 1-based as in JDBC, so pos 1 with length 5 returns the first five characters.
   */
  public String getSubstring(Object instance, long pos, int length) {
    return getSubString_LongInt.invokeString(instance, pos, length);
  }
}
