package valvirel.core.access;

import java.io.IOException;
import java.io.Writer;

import valvirel.core.env.KeepClassMember;

/**
 * This class holds some methods of
 * {@link Writer}
 */
@SuppressWarnings("UnusedDeclaration")
public class WriterAccess extends Access {

  @KeepClassMember
  private static WriterAccess access;

  public static void install(WriterAccess access) {
    Access.checkInstall(WriterAccess.access, access);
    WriterAccess.access = access;
  }

  public static WriterAccess get() {
    return access;
  }

  /**
   * Closing an already closed Writer has no effect; other calls on it then throw IOException.
   */
  public void close(Object writer) throws IOException {
    ((Writer) writer).close();
  }
}
