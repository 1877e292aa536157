/*
 * Runs a prepared statement passed as Object in four ways. Each way goes through a
 * MegamorphicMethod built with getPlatformLoader() from a java.sql descriptor, with the typed
 * invoke variant that matches the return type.
 */
package valvirel.core.access;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Calls the java.sql.PreparedStatement methods that run the statement's own SQL, resolved against
 * the platform loader.
 */
@SuppressWarnings("UnusedDeclaration")
public final class PreparedStatementAccess extends Access {

  @KeepClassMember
  private static PreparedStatementAccess access;

  public static void install(PreparedStatementAccess access) {
    Access.checkInstall(PreparedStatementAccess.access, access);
    PreparedStatementAccess.access = access;
  }

  public static PreparedStatementAccess get() {
    return access;
  }

  //boolean execute()
  final MegamorphicMethod execute
      = new MegamorphicMethod(getPlatformLoader(), "java/sql/PreparedStatement.execute()Z");

  /**
   * True when the first result is a ResultSet; false when it is an update count or there is no
   * result.
   */
  public boolean execute(Object instance) {
    return execute.invokeBoolean(instance);
  }

  //ResultSet executeQuery()
  final MegamorphicMethod executeQuery
      = new MegamorphicMethod(getPlatformLoader(), "java/sql/PreparedStatement.executeQuery()Ljava/sql/ResultSet;");

  public Object executeQuery(Object instance) {
    return executeQuery.invoke(instance);
  }

  //int executeUpdate()
  final MegamorphicMethod executeUpdate
      = new MegamorphicMethod(getPlatformLoader(), "java/sql/PreparedStatement.executeUpdate()I");

  /**
   * Returns the affected row count, or 0 for statements that return nothing.
   */
  public int executeUpdate(Object instance) {
    return executeUpdate.invokeInt(instance);
  }

  //long executeLargeUpdate()
  final MegamorphicMethod executeLargeUpdate
      = new MegamorphicMethod(getPlatformLoader(), "java/sql/PreparedStatement.executeLargeUpdate()J");

  /**
   * The long form of executeUpdate, for counts beyond Integer.MAX_VALUE (2147483647); the java.sql
   * default implementation throws UnsupportedOperationException.
   */
  public long executeLargeUpdate(Object instance) {
    return executeLargeUpdate.invokeLong(instance);
  }
}
