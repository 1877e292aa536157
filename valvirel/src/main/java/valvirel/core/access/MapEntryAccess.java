/*
 * Reads the key and value of a Map.Entry passed as Object, such as the entries from the iterator
 * that MapAccess.entrySetIterator returns. An argument that is not an entry fails with
 * ClassCastException.
 */
package valvirel.core.access;

import java.util.Map;

import valvirel.core.env.KeepClassMember;

/**
 * This class holds some methods of
 * {@link Map.Entry}
 */
@SuppressWarnings("UnusedDeclaration")
public class MapEntryAccess extends Access {

  @KeepClassMember
  private static MapEntryAccess access;

  public static void install(MapEntryAccess access) {
    Access.checkInstall(MapEntryAccess.access, access);
    MapEntryAccess.access = access;
  }

  public static MapEntryAccess get() {
    return access;
  }

  public Object getKey(Object entry) {
    return ((Map.Entry) entry).getKey();
  }

  public Object getValue(Object entry) {
    return ((Map.Entry) entry).getValue();
  }
}
