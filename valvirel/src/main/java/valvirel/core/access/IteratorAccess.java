/*
 * Walks an Iterator that is passed as Object, with one cast per call.
 */
package valvirel.core.access;

import java.util.Iterator;

import valvirel.core.env.KeepClassMember;

/**
 * This class holds some methods of
 * {@link Iterator}
 */
@SuppressWarnings("UnusedDeclaration")
public class IteratorAccess extends Access {

  @KeepClassMember
  private static IteratorAccess access;

  public static void install(IteratorAccess access) {
    Access.checkInstall(IteratorAccess.access, access);
    IteratorAccess.access = access;
  }

  public static IteratorAccess get() {
    return access;
  }

  /**
   * A non-Iterator argument fails on the cast with ClassCastException.
   */
  public boolean hasNext(Object iterator) {
    return ((Iterator) iterator).hasNext();
  }

  /**
   * Iterator.next throws NoSuchElementException once the elements run out, so callers check
   * hasNext first.
   */
  public Object next(Object iterator) {
    return ((Iterator) iterator).next();
  }
}
