package valvirel.core.access;

import java.io.InputStream;

import valvirel.core.env.KeepClassMember;

/**
 * Accessor slot for {@link InputStream}; it is installed with the others, and the stream proxies
 * reach InputStream through their own method handles.
 */
@SuppressWarnings("UnusedDeclaration")
public class InputStreamAccess extends Access {

  @KeepClassMember
  private static InputStreamAccess access;

  /**
   * Installed like the other accessors so setup is uniform; this class has no get and no methods
   * of its own.
   */
  public static void install(InputStreamAccess access) {
    Access.checkInstall(InputStreamAccess.access, access);
    InputStreamAccess.access = access;
  }
}
