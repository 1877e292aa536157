/*
 * Answers four socket events (connect, accept, bind and server bind) by asking a
 * NetworkSecurityInterceptor built for the matching SocketRuleType. Connect and accept pass the
 * host name, the raw IP bytes and the port. Bind and server bind pass only the IP bytes and the
 * port. A null address is checked as the IPv4 wildcard SocketConstants.ANY_IP4, with a null host
 * name. Each event method returns the interceptor's isAllowed result unchanged.
 */
package valvirel.core.network;

import java.net.InetAddress;

import valvirel.core.armr.socket.SocketConstants;
import valvirel.core.armr.socket.SocketRuleType;
import valvirel.core.jaf.socket.NetworkSecurityInterceptor;
import valvirel.core.trampolines.NetworkTrampoline;

public final class NetworkTrampolineImpl extends NetworkTrampoline {
	/**
	 * One interceptor per rule type is created once, at class initialisation, and shared by every
	 * event of that kind.
	 */
	private static final NetworkSecurityInterceptor SERVER_BIND_SECURITY_INTERCEPTOR = NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_SERVERBIND);
	private static final NetworkSecurityInterceptor ACCEPT_SECURITY_INTERCEPTOR = NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_ACCEPT);
	private static final NetworkSecurityInterceptor BIND_SECURITY_INTERCEPTOR = NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_BIND);
	private static final NetworkSecurityInterceptor CONNECT_SECURITY_INTERCEPTOR = NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_CONNECT);

	@Override
	protected boolean connectEvent(InetAddress address, int port) {
		return connectOrAcceptSocketEvent(address, port, CONNECT_SECURITY_INTERCEPTOR);
	}

	@Override
	protected boolean acceptEvent(InetAddress address, int port) {
		return connectOrAcceptSocketEvent(address, port, ACCEPT_SECURITY_INTERCEPTOR);
	}

	@Override
	protected boolean bindEvent(InetAddress address, int port) {
		return bindOrServerBindSocketEvent(address, port, BIND_SECURITY_INTERCEPTOR);
	}

	@Override
	protected boolean serverBindEvent(InetAddress address, int port) {
		return bindOrServerBindSocketEvent(address, port, SERVER_BIND_SECURITY_INTERCEPTOR);
	}

	private static boolean connectOrAcceptSocketEvent(
		InetAddress address,
		int port,
		NetworkSecurityInterceptor interceptor)
	{
		// The host name is fetched before the IP bytes, and both come from the same address
		// object.
		return interceptor.isAllowed(extractHostName(address), extractIpAddress(address), port);
	}

	private static boolean bindOrServerBindSocketEvent(
		InetAddress address,
		int port,
		NetworkSecurityInterceptor interceptor)
	{
		return interceptor.isAllowed(extractIpAddress(address), port);
	}

	private static byte[] extractIpAddress(InetAddress address) {
		// For a non-null address these are the bytes from getAddress, so their length follows the
		// address family.
		return address == null? SocketConstants.ANY_IP4 : address.getAddress();
	}

	private static String extractHostName(InetAddress address) {
		// The name comes from InetAddressAccessor, so it is null when the address is null or when
		// that field read fails.
		return address == null? null : InetAddressAccessor.getHostName(address);
	}
}
