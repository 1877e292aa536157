/*
 * Gives descriptor-based calls to the two getConnection methods of javax.sql.DataSource. The
 * handles are resolved against the platform loader, and the shared instance is reached through
 * install and get.
 */
package valvirel.core.access;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Calls javax.sql.DataSource methods by descriptor, resolved against the platform loader.
 */
@SuppressWarnings("UnusedDeclaration")
public final class DataSourceAccess extends Access {

  /**
   * Holds the single shared instance. It is null until install stores it, after
   * Access.checkInstall has seen both the old and the new value.
   */
  @KeepClassMember
  private static DataSourceAccess access;

  public static void install(DataSourceAccess access) {
    Access.checkInstall(DataSourceAccess.access, access);
    DataSourceAccess.access = access;
  }

  public static DataSourceAccess get() {
    return access;
  }

  //Connection getConnection()
  final MegamorphicMethod getConnection
      = new MegamorphicMethod(getPlatformLoader(), "javax/sql/DataSource.getConnection()Ljava/sql/Connection;");

  /**
   * Returns the connection untyped, as Object, because the calls are bound by descriptor rather
   * than by a compiled type.
   */
  public Object getConnection(Object instance) {
    return getConnection.invoke(instance);
  }

  //Connection getConnection(String username, String password)
  final MegamorphicMethod getConnection_StringString
      = new MegamorphicMethod(getPlatformLoader(),
          "javax/sql/DataSource.getConnection(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;");

  /**
   * A separate handle is needed because the two-string overload has its own descriptor.
   */
  public Object getConnection(Object instance, String username, String password) {
    return getConnection_StringString.invoke(instance, username, password);
  }
}
