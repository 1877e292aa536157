/*
 * Writes a byte array to a container writer that is passed as Object, through one
 * MegamorphicMethod bound to a descriptor. The instance is kept in a static slot that install
 * sets.
 */
package valvirel.core.access;

import java.io.IOException;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Reaches the container writer interface JspCommonExtraWriter reflectively by descriptor.
 */
@SuppressWarnings("UnusedDeclaration")
public class JspCommonExtraWriterAccess extends Access {

  @KeepClassMember
  private static JspCommonExtraWriterAccess access;

  public static void install(JspCommonExtraWriterAccess access) {
    Access.checkInstall(JspCommonExtraWriterAccess.access, access);
    JspCommonExtraWriterAccess.access = access;
  }

  public static JspCommonExtraWriterAccess get() {
    return access;
  }

  //void write(byte[] b)
  final MegamorphicMethod write
      = new MegamorphicMethod("com/evermind/server/http/JspCommonExtraWriter.write([B)V");

  /**
   * The descriptor ([B)V names the one-argument write that takes byte[] and returns void, so the
   * whole array is handed over.
   */
  public void write(Object instance, byte[] b) throws IOException {
    write.invoke(instance, b);
  }
}
