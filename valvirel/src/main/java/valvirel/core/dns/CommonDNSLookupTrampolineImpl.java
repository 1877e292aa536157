package valvirel.core.dns;

import java.net.UnknownHostException;

import valvirel.core.access.DNSNameServiceAccess;
import valvirel.core.access.InetAddressAccess;
import valvirel.core.jaf.dns.DNSLookupBackend;
import valvirel.core.trampolines.DNSLookupTrampoline;

/**
 * Checks each hooked host name lookup against the DNS lookup rules before the original lookup
 * runs. A refused forward lookup fails as an unknown host; a refused reverse lookup answers the
 * literal IP address, as the JDK does when the name service has no name for it.
 */
public final class CommonDNSLookupTrampolineImpl extends DNSLookupTrampoline
{
	private static final DNSLookupBackend BACKEND = DNSLookupBackend.getBackend();

	@Override
	protected Object getByNameImpl(String host) throws UnknownHostException
	{
		// A refused name never reaches the resolver; the caller sees an UnknownHostException
		// naming it.
		checkLookup(host);
		return InetAddressAccess.get().getByName(host);
	}

	@Override
	protected Object[] getAllByNameImpl(String host) throws UnknownHostException
	{
		checkLookup(host);
		return InetAddressAccess.get().getAllByName(host);
	}

	@Override
	protected String getCanonicalHostNameImpl(Object addr) throws UnknownHostException
	{
		final String address = InetAddressAccess.get().getHostAddress(addr);
		// A refused address is answered with itself, and no reverse lookup is made.
		if (!BACKEND.isLookupAllowed(address)) {
			return address;
		}
		return checkReverseLookup(address, InetAddressAccess.get().getCanonicalHostName(addr));
	}

	@Override
	protected String getHostFromNameServiceImpl(Object addr, boolean check)
	{
		final String address = InetAddressAccess.get().getHostAddress(addr);
		if (!BACKEND.isLookupAllowed(address)) {
			return address;
		}
		return checkReverseLookup(address, InetAddressAccess.get().getHostFromNameService(addr, check));
	}

	@Override
	protected Object[] lookupAllHostAddrImpl(Object nameServer, String host) throws UnknownHostException
	{
		checkLookup(host);
		return DNSNameServiceAccess.get().lookupAllHostAddr(nameServer, host);
	}

	/**
	 * Host names are judged; an IPv4 or IPv6 literal names its address and needs no lookup.
	 */
	private static void checkLookup(String host) throws UnknownHostException
	{
		final boolean literal = host != null && (host.indexOf(':') >= 0 || host.matches("[0-9.]+"));
		if (!literal && !BACKEND.isLookupAllowed(host)) {
			throw new UnknownHostException(host);
		}
	}

	/**
	 * The name found for an address is itself checked, since it is what the application goes on to
	 * use; the literal address comes back when that name is refused.
	 */
	private static String checkReverseLookup(String address, String host)
	{
		// A name equal to the address means no name was found, so it is returned without a second
		// check.
		if (host != null && !host.equals(address) && !BACKEND.isLookupAllowed(host)) {
			return address;
		}
		return host;
	}
}
