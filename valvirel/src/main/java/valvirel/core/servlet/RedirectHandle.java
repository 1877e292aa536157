/*
 * Decides whether a redirect to a target URL is refused, by giving RedirectBackend the target
 * together with the current request's local address, server name and local name read from
 * ServletServiceEvent. When the backend flags the target, the response gets a 403 with a fixed
 * message and the method returns true.
 */
package valvirel.core.servlet;

import drlvm.unsafe.Inaccessible;

import java.io.IOException;

import valvirel.core.access.ServletResponseAccess;
import valvirel.core.jaf.redirect.RedirectBackend;

/**
 *
 * Decision maker skeleton of HTTP redirect :
 *
 * public class MyRedirectApp {
 *     public static void main(String[] args) {
 * 	       final RedirectHandle h = new RedirectHandle();
 * 	       ...
 * 	       final String attackerControlledUrl = ...;
 * 		   if (h.isRuleEnabled() && h.isRedirectAttack(response, attackerControlledUrl)) {
 * 			  // perform rule-specific logic
 * 		   }
 *     }
 * }
 */
@Inaccessible
public class RedirectHandle {

	private static final int HTTP_ERROR_CODE = 403; // Forbidden
	private static final String HTTP_ERROR_MESSAGE = "HTTP redirect operation is not allowed";

	private final RedirectBackend attachedBackend;

	public RedirectHandle() {
		this.attachedBackend = new RedirectBackend();
	}

	/**
	 * Lets a caller supply the backend instead of a new one.
	 */
	RedirectHandle(final RedirectBackend attachedBackend) {
		this.attachedBackend = attachedBackend;
	}

	public boolean isRuleEnabled() {
		return attachedBackend.isRuleEnabled();
	}

	boolean isRedirectAttack(final Object response, final String targetUrl) {

		final String localIPAddress = getLocalIPAddressFromRequest();
		final String serverName = getServerNameFromRequest();

		// Only when both the local address and the server name are missing is the check skipped
		// and false returned. If just one is null, that null is still passed to the backend.
		if (localIPAddress == null) {
			if (serverName == null) {
				return false;
			}
		}

		final String localName = getLocalName();

		if (attachedBackend.isRedirectAttack(targetUrl, localIPAddress, localName, serverName)) {

			try {
				ServletResponseAccess.get().sendError(
						response,
						HTTP_ERROR_CODE,
						HTTP_ERROR_MESSAGE
				);
			} catch (IOException ignored) {}

			return true;
		}

		return false;
	}

	/**
	 * These lookups are package-private and overridable, so a subclass can supply other values for
	 * the three request details.
	 */
	String getServerNameFromRequest() {
		return ServletServiceEvent.getCurrentServerName();
	}

	String getLocalIPAddressFromRequest() {
		return ServletServiceEvent.getCurrentRequestLocalAddress();
	}

	String getLocalName() {
		return ServletServiceEvent.getCurrentLocalName();
	}
}
