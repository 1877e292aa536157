/*
 * Single installed bridge to JDBC CallableStatement getters, each looked up by descriptor through
 * the platform class loader supplied by Access. Overloads taking int or String choose between
 * parameter index and parameter name, and the overloads with a third argument pass a type map
 * along. The two getNString handles are also built with BuiltInSelfTest.SQL, unlike the rest.
 */
package valvirel.core.access;

import drlvm.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

@Inaccessible
public class CallableStatementAccess extends Access {

  @KeepClassMember
  private static CallableStatementAccess access;

  public static void install(CallableStatementAccess access) {
    Access.checkInstall(CallableStatementAccess.access, access);
    CallableStatementAccess.access = access;
  }

  public static CallableStatementAccess get() {
    return access;
  }

  // String getNString(int parameterIndex)
  final MegamorphicMethod getNString_Int = new MegamorphicMethod(BuiltInSelfTest.SQL, getPlatformLoader(),
      "java/sql/CallableStatement.getNString(I)Ljava/lang/String;");

  // String getNString(String parameterName)
  final MegamorphicMethod getNString_String = new MegamorphicMethod(BuiltInSelfTest.SQL, getPlatformLoader(),
      "java/sql/CallableStatement.getNString(Ljava/lang/String;)Ljava/lang/String;");

  // Object getObject(String parameterName)
  final MegamorphicMethod getObject_String = new MegamorphicMethod(getPlatformLoader(),
      "java/sql/CallableStatement.getObject(Ljava/lang/String;)Ljava/lang/Object;");

  // Object getObject(int parameterIndex)
  final MegamorphicMethod getObject_Int = new MegamorphicMethod(getPlatformLoader(),
      "java/sql/CallableStatement.getObject(I)Ljava/lang/Object;");

  // Object getObject(String parameterName, Map<String, Class<?>> type)
  final MegamorphicMethod getObject_StringMap = new MegamorphicMethod(getPlatformLoader(),
      "java/sql/CallableStatement.getObject(Ljava/lang/String;Ljava/util/Map;)Ljava/lang/Object;");

  // Object getObject(int parameterIndex, Map<String, Class<?>> type)
  final MegamorphicMethod getObject_IntMap = new MegamorphicMethod(getPlatformLoader(),
      "java/sql/CallableStatement.getObject(ILjava/util/Map;)Ljava/lang/Object;");

  // String getString(String parameterName)
  final MegamorphicMethod getString_String = new MegamorphicMethod(getPlatformLoader(),
      "java/sql/CallableStatement.getString(Ljava/lang/String;)Ljava/lang/String;");

  /**
   * The handle it uses is declared just below. Textual order does not matter, because every handle
   * field is set during construction, after Access() returns. JDBC parameter indexes start at 1.
   */
  public String getString(Object instance, int parameterIndex) {
    return getString_Int.invokeString(instance, parameterIndex);
  }

  // String getString(int parameterIndex)
  final MegamorphicMethod getString_Int = new MegamorphicMethod(getPlatformLoader(),
      "java/sql/CallableStatement.getString(I)Ljava/lang/String;");

  public String getString(Object instance, String parameterName) {
    return getString_String.invokeString(instance, parameterName);
  }

  /**
   * Java overload resolution picks this for getObject(stmt, 2, map), while getObject(stmt, "p",
   * map) goes to the String version below.
   */
  public Object getObject(Object instance, int parameterIndex, Object typeMap) {
    return getObject_IntMap.invoke(instance, parameterIndex, typeMap);
  }

  public Object getObject(Object instance, String parameterName, Object typeMap) {
    return getObject_StringMap.invoke(instance, parameterName, typeMap);
  }

  /**
   * Calls with no map use the two-argument descriptors; for example, getObject(stmt, 2) uses
   * getObject(I).
   */
  public Object getObject(Object instance, int parameterIndex) {
    return getObject_Int.invoke(instance, parameterIndex);
  }

  public Object getObject(Object instance, String parameterName) {
    return getObject_String.invoke(instance, parameterName);
  }

  /**
   * Served by the getNString_Int handle, which was built with BuiltInSelfTest.SQL as well as the
   * platform loader.
   */
  public String getNString(Object instance, int columnIndex) {
    return getNString_Int.invokeString(instance, columnIndex);
  }

  public String getNString(Object instance, String parameterName) {
    return getNString_String.invokeString(instance, parameterName);
  }
}
