/*
 * Bridge to java.util.Collections and Arrays helpers, installed once like the other access
 * classes, taking and returning Object or raw types. Most methods call the library directly.
 * emptyEnumeration alone chooses at run time between the library's own method and a local
 * fallback.
 */
package valvirel.core.access;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.NoSuchElementException;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MethodAccess;

/**
 * This class holds some methods of
 * {@link Collections}
 */
public class CollectionsAccess extends Access {

  @KeepClassMember
  private static CollectionsAccess access;

  public static void install(CollectionsAccess access) {
    Access.checkInstall(CollectionsAccess.access, access);
    CollectionsAccess.access = access;
  }

  public static CollectionsAccess get() {
    return access;
  }

  public Object emptyMap() {
    return Collections.emptyMap();
  }

  /**
   * A null map makes Collections.unmodifiableMap throw NullPointerException.
   */
  public Object unmodifiableMap(Object map) {
    return Collections.unmodifiableMap((Map) map);
  }

  public Enumeration enumeration(Object collection) {
    return Collections.enumeration((Collection) collection);
  }

  /**
   * Returns an enumeration over the elements of the given array.
   */
  public Enumeration enumerationFromArray(Object[] collection) {
    // Arrays.asList wraps the array instead of copying it, so changes made to the array while
    // enumerating are seen. A null array throws NullPointerException.
    return Collections.enumeration(Arrays.asList(collection));
  }

  /**
   * Handle to {@link Collections#emptyEnumeration()}, used when the platform supports it.
   */
  private static final MethodAccess<Enumeration<?>> COLLECTIONS_EMPTY_ENUMERATION
          = new MethodAccess<Enumeration<?>>("java/util/Collections.emptyEnumeration()Ljava/util/Enumeration;");

  static class EmptyEnumeration<E> implements Enumeration<E> {

    /**
     * One shared instance serves every element type, because it holds no state and never yields an
     * element.
     */
    static final EmptyEnumeration<Object> EMPTY_ENUMERATION
            = new EmptyEnumeration<Object>();

    public boolean hasMoreElements() {
      return false;
    }

    public E nextElement() {
      throw new NoSuchElementException();
    }
  }

  /**
   * Returns an empty Enumeration.
   */
  public Enumeration emptyEnumeration() {
    // Collections.emptyEnumeration exists from Java 7 on. The handle is invoked with null as
    // receiver because the target is static. When it is not supported, the local empty enumeration
    // is returned.
    if (COLLECTIONS_EMPTY_ENUMERATION.isSupported()) {
      return COLLECTIONS_EMPTY_ENUMERATION.invoke(null);
    } else {
      return EmptyEnumeration.EMPTY_ENUMERATION;
    }
  } 
}
