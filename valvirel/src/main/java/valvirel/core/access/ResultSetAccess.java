package valvirel.core.access;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Calls the java.sql.ResultSet getters whose values are tainted as database input, resolved
 * against the platform loader.
 */
@SuppressWarnings("UnusedDeclaration")
public final class ResultSetAccess extends Access {

  @KeepClassMember
  private static ResultSetAccess access;

  /**
   * checkInstall sees the slot's old value, so it runs before the new instance is stored.
   */
  public static void install(ResultSetAccess access) {
    Access.checkInstall(ResultSetAccess.access, access);
    ResultSetAccess.access = access;
  }

  /**
   * Returns null until install has run.
   */
  public static ResultSetAccess get() {
    return access;
  }

  //String getString(int columnIndex)
  final MegamorphicMethod getString_Int
      = new MegamorphicMethod(getPlatformLoader(), "java/sql/ResultSet.getString(I)Ljava/lang/String;");

  /**
   * Column indexes start at 1, so columnIndex 1 reads the first column; an SQL NULL comes back as
   * null.
   */
  public String getString(Object instance, int columnIndex) {
    return getString_Int.invokeString(instance, columnIndex);
  }

  //String getString(String columnLabel)
  final MegamorphicMethod getString_String
      = new MegamorphicMethod(getPlatformLoader(), "java/sql/ResultSet.getString(Ljava/lang/String;)Ljava/lang/String;");

  /**
   * columnLabel is the SQL AS label, or the column name when no label is given.
   */
  public String getString(Object instance, String columnLabel) {
    return getString_String.invokeString(instance, columnLabel);
  }

  //String getNString(int columnIndex)
  final MegamorphicMethod getNString_Int
      = new MegamorphicMethod(getPlatformLoader(), "java/sql/ResultSet.getNString(I)Ljava/lang/String;");

  /**
   * getNString reads NCHAR, NVARCHAR and LONGNVARCHAR columns; like getString, it returns null for
   * SQL NULL.
   */
  public String getNString(Object instance, int columnIndex) {
    return getNString_Int.invokeString(instance, columnIndex);
  }

  //String getNString(String columnLabel)
  final MegamorphicMethod getNString_String
      = new MegamorphicMethod(getPlatformLoader(), "java/sql/ResultSet.getNString(Ljava/lang/String;)Ljava/lang/String;");

  public String getNString(Object instance, String columnLabel) {
    return getNString_String.invokeString(instance, columnLabel);
  }

  //Object getObject(int columnIndex)
  final MegamorphicMethod getObject_Int
      = new MegamorphicMethod(getPlatformLoader(), "java/sql/ResultSet.getObject(I)Ljava/lang/Object;");

  /**
   * Returns the column as the Java object that the driver maps its SQL type to, typed as Object
   * here.
   */
  public Object getObject(Object instance, int columnIndex) {
    return getObject_Int.invoke(instance, columnIndex);
  }

  //Object getObject(String columnLabel)
  final MegamorphicMethod getObject_String
      = new MegamorphicMethod(getPlatformLoader(), "java/sql/ResultSet.getObject(Ljava/lang/String;)Ljava/lang/Object;");

  public Object getObject(Object instance, String columnLabel) {
    return getObject_String.invoke(instance, columnLabel);
  }

  //Array getArray(int columnIndex)
  final MegamorphicMethod getArray_Int
      = new MegamorphicMethod(getPlatformLoader(), "java/sql/ResultSet.getArray(I)Ljava/sql/Array;");

  /**
   * The java.sql.Array result is returned untyped, as Object.
   */
  public Object getArray(Object instance, int columnIndex) {
    return getArray_Int.invoke(instance, columnIndex);
  }

  //Array getArray(String columnLabel)
  final MegamorphicMethod getArray_String
      = new MegamorphicMethod(getPlatformLoader(), "java/sql/ResultSet.getArray(Ljava/lang/String;)Ljava/sql/Array;");

  public Object getArray(Object instance, String columnLabel) {
    return getArray_String.invoke(instance, columnLabel);
  }
}
