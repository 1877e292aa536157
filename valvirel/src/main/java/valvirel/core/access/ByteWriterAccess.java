/*
 * Single installed bridge to a ByteWriter type named only in descriptor strings. One handle sets
 * an initial character encoding, and two write bytes, from an array or from a ByteBuffer, each
 * with an encoding name.
 */
package valvirel.core.access;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

public class ByteWriterAccess extends Access {

  @KeepClassMember
  private static ByteWriterAccess access;

  public static void install(ByteWriterAccess access) {
    Access.checkInstall(ByteWriterAccess.access, access);
    ByteWriterAccess.access = access;
  }

  public static ByteWriterAccess get() {
    return access;
  }

  //void setInitCharacterEncoding(String characterEncoding, boolean force)
  final MegamorphicMethod setInitCharacterEncoding
      = new MegamorphicMethod(
          "weblogic/servlet/jsp/ByteWriter.setInitCharacterEncoding(Ljava/lang/String;Z)V");

  public void setInitCharacterEncoding(Object instance, String characterEncoding, boolean force) {
    setInitCharacterEncoding.invoke(instance, characterEncoding, force);
  }

  //void write(byte buffer[], String encoding)
  final MegamorphicMethod writeBytes
      = new MegamorphicMethod("weblogic/servlet/jsp/ByteWriter.write([BLjava/lang/String;)V");

  public void write(Object instance, byte buffer[], String encoding) {
    writeBytes.invoke(instance, buffer, encoding);
  }

  //void write(ByteBuffer byteBuffer, String encoding)
  final MegamorphicMethod writeBuffer = new MegamorphicMethod(
      "weblogic/servlet/jsp/ByteWriter.write(Ljava/nio/ByteBuffer;Ljava/lang/String;)V");

  /**
   * Overload choice is made at compile time. A byte[] held in a byte[] variable reaches the array
   * handle, but the same array passed in an Object variable lands here and goes to the ByteBuffer
   * descriptor.
   */
  public void write(Object instance, Object byteBuffer, String encoding) {
    writeBuffer.invoke(instance, byteBuffer, encoding);
  }
}
