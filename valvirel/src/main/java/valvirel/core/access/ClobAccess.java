/*
 * Single installed bridge to java.sql.Clob, exposing only getSubString through a handle looked up
 * with the platform class loader.
 */
package valvirel.core.access;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

@SuppressWarnings("UnusedDeclaration")
public final class ClobAccess extends Access {

  @KeepClassMember
  private static ClobAccess access;

  public static void install(ClobAccess access) {
    Access.checkInstall(ClobAccess.access, access);
    ClobAccess.access = access;
  }

  public static ClobAccess get() {
    return access;
  }

  //String getSubString(long pos, int length)
  final MegamorphicMethod getSubString_LongInt
      = new MegamorphicMethod(getPlatformLoader(), "java/sql/Clob.getSubString(JI)Ljava/lang/String;");

  /**
   * JDBC positions start at 1, so getSubString(clob, 1, 5) returns the first five characters.
   */
  public String getSubString(Object instance, long pos, int length) {
    return getSubString_LongInt.invokeString(instance, pos, length);
  }
}
