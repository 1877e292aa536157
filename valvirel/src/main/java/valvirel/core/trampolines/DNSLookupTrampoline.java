/*
 * Redirects name-resolution calls to one subclass instance held in a static field. Each public
 * static method names an InetAddress or DNSNameService method descriptor in InvokeHookFor and
 * forwards its arguments to the matching protected abstract Impl method, with addresses typed as
 * Object. Only the first subclass instance constructed is registered, and a static call made
 * before any construction throws NullPointerException.
 */
package valvirel.core.trampolines;

import java.net.UnknownHostException;

import valvirel.core.recompiler.InvokeHookFor;

public abstract class DNSLookupTrampoline extends BootstrapTrampoline {
	private static DNSLookupTrampoline impl;
	
	protected DNSLookupTrampoline() {
		super();
		// The null test keeps the first instance; later subclasses still pass the base check but
		// are not registered.
		if (impl == null)
			impl = this;
	}
	
	protected abstract Object getByNameImpl(String host) throws UnknownHostException;
	protected abstract Object[] getAllByNameImpl(String host) throws UnknownHostException;
	protected abstract String getCanonicalHostNameImpl(Object addr) throws UnknownHostException;
	protected abstract String getHostFromNameServiceImpl(Object addr, boolean check);
	protected abstract Object[] lookupAllHostAddrImpl(Object nameServer, String host)
	throws UnknownHostException;
	
	@InvokeHookFor(method =
			"java/net/InetAddress.getByName(Ljava/lang/String;)Ljava/net/InetAddress;"
			)
	public static Object getByName(String host) throws UnknownHostException {
		return impl.getByNameImpl(host);
	}
	
	@InvokeHookFor(method =
			"java/net/InetAddress.getAllByName(Ljava/lang/String;)[Ljava/net/InetAddress;"
			)
	public static Object[] getAllByName(String host) throws UnknownHostException {
		return impl.getAllByNameImpl(host);
	}

	/**
	 * The hooked method is an instance method with no parameters, and its receiver arrives here as
	 * addr.
	 */
	@InvokeHookFor(method =
			"java/net/InetAddress.getCanonicalHostName()Ljava/lang/String;"
			)
	public static String getCanonicalHostName(Object addr) throws UnknownHostException {
		return impl.getCanonicalHostNameImpl(addr);
	}

	@InvokeHookFor(method =
			"java/net/InetAddress.getHostFromNameService(Ljava/net/InetAddress;Z)Ljava/lang/String;"
			)
	public static String getHostFromNameService(Object addr, boolean check) {
		return impl.getHostFromNameServiceImpl(addr, check);
	}

	@InvokeHookFor(method =
			"sun/net/spi/nameservice/dns/DNSNameService.lookupAllHostAddr(Ljava/lang/String;)[Ljava/net/InetAddress;"
			)
	public static Object[] lookupAllHostAddr(Object nameServer,
			String host) throws UnknownHostException {
		return impl.lookupAllHostAddrImpl(nameServer, host);
	}
}
