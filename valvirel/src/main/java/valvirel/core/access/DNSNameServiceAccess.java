package valvirel.core.access;

import java.net.InetAddress;
import java.net.UnknownHostException;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Calls the JNDI DNS name service provider of older JREs
 * (sun.net.spi.nameservice.dns.DNSNameService) by descriptor, resolved against the loader of the
 * name service it is called on.
 */
@SuppressWarnings("UnusedDeclaration")
public class DNSNameServiceAccess extends Access {

  @KeepClassMember
  private static DNSNameServiceAccess access;

  /**
   * checkInstall sees the accessor already in place before the field is replaced.
   */
  public static void install(DNSNameServiceAccess access) {
    Access.checkInstall(DNSNameServiceAccess.access, access);
    DNSNameServiceAccess.access = access;
  }

  public static DNSNameServiceAccess get() {
    return access;
  }

  //InetAddress[] lookupAllHostAddr(String host)
  final MegamorphicMethod lookupAllHostAddr
      = new MegamorphicMethod(
          "sun/net/spi/nameservice/dns/DNSNameService.lookupAllHostAddr(Ljava/lang/String;)[Ljava/net/InetAddress;");

  /**
   * Declares UnknownHostException so a failed lookup in the provider can pass through to the
   * caller; the result is cast to InetAddress[].
   */
  public InetAddress[] lookupAllHostAddr(Object nameService, String host) throws UnknownHostException {
    return (InetAddress[]) lookupAllHostAddr.invoke(nameService, host);
  }
}
