/*
 * Reads the host name stored inside an InetAddress by field access rather than through its public
 * methods. Field accessors are created lazily and kept in static fields. The hostName field is
 * looked up on the InetAddressHolder object when InetAddress has a holder field, and on
 * InetAddress itself otherwise.
 */
package valvirel.core.network;

import java.net.InetAddress;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.ObjectAccess;

public class InetAddressAccessor {
	private static ObjectAccess inetAddressHolder;
	private static FieldAccess inetAddressHolderField;
	private static FieldAccess hostNameFieldAccess;

	/**
	 * Creates both holder accessors on first call, then reports whatever the holder-field
	 * accessor's isSupported says.
	 */
	private static boolean isInetAddressHolderSupported() {
		initInetAddressHolderSupport();
		return inetAddressHolderField.isSupported();
	}

	private static void initInetAddressHolderSupport() {
		if (inetAddressHolder == null) {
			inetAddressHolder = new ObjectAccess(BuiltInSelfTest.NET, "java.net.InetAddress$InetAddressHolder");
		}
		if (inetAddressHolderField == null) {
			inetAddressHolderField = new FieldAccess(BuiltInSelfTest.NET, "java/net/InetAddress.holder");
		}
	}

	public static String getHostName(InetAddress address) {
		try {
			// With a holder the name is read in two steps: first the holder from the address, then
			// hostName from that holder.
			if (isInetAddressHolderSupported()) {
				if (hostNameFieldAccess == null) {
					hostNameFieldAccess = new FieldAccess(BuiltInSelfTest.NET, "java/net/InetAddress$InetAddressHolder.hostName");
				}
				return hostNameFieldAccess.getString(inetAddressHolderField.getObject(address));
			}
			// hostNameFieldAccess is shared with the holder branch, so whichever branch runs first
			// fixes which field it points to.
			if (hostNameFieldAccess == null) {
				hostNameFieldAccess = new FieldAccess(BuiltInSelfTest.NET, "java/net/InetAddress.hostName");
			}
			return hostNameFieldAccess.getString(address);
		} catch (Exception e) {
			BuiltInSelfTest.NET.failIfEnabled(e);
		}
		return null;
	}
}
