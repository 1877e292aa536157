package valvirel.core.access;

import java.util.HashMap;
import java.util.Map;

import valvirel.core.env.KeepClassMember;

/**
 * This class holds some methods of
 * {@link Map}
 */
@SuppressWarnings({"UnusedDeclaration", "unchecked"})
public class MapAccess extends Access {

  @KeepClassMember
  private static MapAccess access;

  public static void install(MapAccess access) {
    Access.checkInstall(MapAccess.access, access);
    MapAccess.access = access;
  }

  public static MapAccess get() {
    return access;
  }

  public boolean isEmpty(Object map) {
    return ((Map) map).isEmpty();
  }

  public int size(Object map) {
    return ((Map) map).size();
  }

  // A negative capacity makes HashMap throw IllegalArgumentException.
  public Object newHashMap(int initialCapacity) {
    return new HashMap(initialCapacity);
  }

  /**
   * Returns an iterator over the map's entries, to be walked with IteratorAccess and read with
   * MapEntryAccess.
   */
  public Object entrySetIterator(Object map) {
    // Changing the map other than through this iterator during a walk makes a HashMap iterator
    // throw ConcurrentModificationException.
    return ((Map) map).entrySet().iterator();
  }

  public Object put(Object map, Object key, Object value) {
    // A null result means either no earlier mapping or an earlier null value.
    return ((Map) map).put(key, value);
  }
}
