package valvirel.core.access;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

@SuppressWarnings("UnusedDeclaration")
public final class SQLXMLAccess extends Access {

  @KeepClassMember
  private static SQLXMLAccess access;

  public static void install(SQLXMLAccess access) {
    Access.checkInstall(SQLXMLAccess.access, access);
    SQLXMLAccess.access = access;
  }

  /**
   * Returns null until install has run.
   */
  public static SQLXMLAccess get() {
    return access;
  }

  //String getString()
  final MegamorphicMethod getString
      = new MegamorphicMethod(getPlatformLoader(), "java/sql/SQLXML.getString()Ljava/lang/String;");

  public String getString(Object instance) {
    // Reading the value may leave the SQLXML unreadable, so a second read can throw SQLException.
    return getString.invokeString(instance);
  }
}
