/*
 * Gives descriptor-based calls to two string getters of java.sql.DatabaseMetaData, resolved
 * against the platform loader. The shared instance is set through install and read through get.
 */
package valvirel.core.access;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Calls java.sql.DatabaseMetaData methods by descriptor, resolved against the platform loader.
 */
@SuppressWarnings("UnusedDeclaration")
public final class DatabaseMetaDataAccess extends Access {

  /**
   * Holds the single shared instance. It is null until install stores it, after
   * Access.checkInstall has seen both the old and the new value.
   */
  @KeepClassMember
  private static DatabaseMetaDataAccess access;

  public static void install(DatabaseMetaDataAccess access) {
    Access.checkInstall(DatabaseMetaDataAccess.access, access);
    DatabaseMetaDataAccess.access = access;
  }

  public static DatabaseMetaDataAccess get() {
    return access;
  }

  //String getDatabaseProductName()
  final MegamorphicMethod getDatabaseProductName
      = new MegamorphicMethod(getPlatformLoader(), "java/sql/DatabaseMetaData.getDatabaseProductName()Ljava/lang/String;");

  /**
   * The instance must be a DatabaseMetaData object, because the handle is bound to that
   * descriptor.
   */
  public String getDatabaseProductName(Object instance) {
    return getDatabaseProductName.invokeString(instance);
  }

  //String getURL()
  final MegamorphicMethod getURL
      = new MegamorphicMethod(getPlatformLoader(), "java/sql/DatabaseMetaData.getURL()Ljava/lang/String;");

  /**
   * Returns the result of the getURL descriptor called on the given metadata object.
   */
  public String getURL(Object instance) {
    return getURL.invokeString(instance);
  }
}
