/*
 * Single installed bridge to ByteBuffer. Unlike its siblings, it calls the methods directly after
 * a cast, so an instance that is not a ByteBuffer fails with ClassCastException.
 */
package valvirel.core.access;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import valvirel.core.env.KeepClassMember;

@SuppressWarnings("UnusedDeclaration")
public class ByteBufferAccess extends Access {

  @KeepClassMember
  private static ByteBufferAccess access;

  public static void install(ByteBufferAccess access) {
    Access.checkInstall(ByteBufferAccess.access, access);
    ByteBufferAccess.access = access;
  }

  public static ByteBufferAccess get() {
    return access;
  }

  //int position()
  public int position(Object instance) {
    return ((ByteBuffer) instance).position();
  }

  //Buffer position(int newPosition), called through Buffer to bind to its signature
  public Object position(Object instance, int newPosition) {
    // Buffer.position(int) returning Buffer exists on every Java release, whereas ByteBuffer's own
    // override returning ByteBuffer appeared only in Java 9.
    return ((Buffer) (ByteBuffer) instance).position(newPosition);
  }

  //int arrayOffset()
  public int arrayOffset(Object instance) {
    return ((ByteBuffer) instance).arrayOffset();
  }

  //int remaining()
  public int remaining(Object instance) {
    return ((ByteBuffer) instance).remaining();
  }

  //boolean hasArray()
  public boolean hasArray(Object instance) {
    return ((ByteBuffer) instance).hasArray();
  }

  //byte[] array()
  public Object array(Object instance) {
    // Throws if the buffer is read-only or has no backing array, so callers test hasArray first.
    return ((ByteBuffer) instance).array();
  }

  //ByteBuffer get(byte[] dst)
  public Object get(Object instance, byte[] dst) {
    // Copies dst.length bytes from the current position and advances it; if fewer bytes remain,
    // BufferUnderflowException is thrown.
    return ((ByteBuffer) instance).get(dst);
  }
}
