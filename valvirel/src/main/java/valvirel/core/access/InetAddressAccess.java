package valvirel.core.access;

import java.net.InetAddress;
import java.net.UnknownHostException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MethodAccess;

/**
 * This class holds the {@link InetAddress} lookups that the DNS trampoline replaces. Agent classes
 * are not instrumented, so calls made here reach the original JDK methods.
 */
@SuppressWarnings("UnusedDeclaration")
public class InetAddressAccess extends Access {

  @KeepClassMember
  private static InetAddressAccess access;

  public static void install(InetAddressAccess access) {
    Access.checkInstall(InetAddressAccess.access, access);
    InetAddressAccess.access = access;
  }

  public static InetAddressAccess get() {
    return access;
  }

  /**
   * An IP literal is parsed without a lookup; a name with no address throws UnknownHostException.
   */
  public InetAddress getByName(String host) throws UnknownHostException {
    return InetAddress.getByName(host);
  }

  public InetAddress[] getAllByName(String host) throws UnknownHostException {
    return InetAddress.getAllByName(host);
  }

  /**
   * May do a reverse lookup; when that fails the JDK returns the IP address text.
   */
  public String getCanonicalHostName(Object address) {
    return ((InetAddress) address).getCanonicalHostName();
  }

  /**
   * Returns the literal IP address text, which is what the JDK answers when a reverse lookup
   * fails.
   */
  public String getHostAddress(Object address) {
    return ((InetAddress) address).getHostAddress();
  }

  //private static String getHostFromNameService(InetAddress addr, boolean check)
  final MethodAccess<String> getHostFromNameService = new MethodAccess<String>(BuiltInSelfTest.NET,
      "java/net/InetAddress.getHostFromNameService(Ljava/net/InetAddress;Z)Ljava/lang/String;");

  /**
   * The target is a private static JDK method, so no receiver is passed and the address is the
   * first argument; check is passed on unchanged.
   */
  public String getHostFromNameService(Object address, boolean check) {
    return getHostFromNameService.invokeString(null, address, check);
  }
}
