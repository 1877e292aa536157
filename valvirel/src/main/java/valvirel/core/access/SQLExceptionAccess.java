package valvirel.core.access;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Recognizes, reads and creates java.sql.SQLException instances, resolved against the platform
 * loader.
 */
@SuppressWarnings("UnusedDeclaration")
public final class SQLExceptionAccess extends Access {

  @KeepClassMember
  private static SQLExceptionAccess access;

  public static void install(SQLExceptionAccess access) {
    // checkInstall runs before the assignment, so if it throws, the installed instance stays as it
    // was.
    Access.checkInstall(SQLExceptionAccess.access, access);
    SQLExceptionAccess.access = access;
  }

  public static SQLExceptionAccess get() {
    return access;
  }

  //int getErrorCode()
  final MegamorphicMethod getErrorCode
      = new MegamorphicMethod(getPlatformLoader(), "java/sql/SQLException.getErrorCode()I");

  /**
   * Type test goes through the getErrorCode handle, so subclasses such as SQLSyntaxErrorException
   * count as well.
   */
  public boolean isInstanceOf(Object exception) {
    return getErrorCode.isInstanceOf(exception);
  }

  public int getErrorCode(Object exception) {
    // Vendor-specific; an exception built from a reason alone carries 0.
    return getErrorCode.invokeInt(exception);
  }

  //SQLException(String reason)
  final ConstructorAccess<Exception> newSQLException_String
      = new ConstructorAccess<Exception>(BuiltInSelfTest.SQL, getPlatformLoader(),
          "java/sql/SQLException.<init>(Ljava/lang/String;)V");

  public Exception newSQLException(String reason) {
    // The new exception has a null SQLState and vendor code 0, so getErrorCode on it returns 0.
    return newSQLException_String.newInstance(reason);
  }
}
