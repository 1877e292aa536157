/*
 * Filters request cookies and query-string parameters through HttpRuleBackend validation, keeping
 * only entries whose validation result is non-null. Both methods return their input unchanged when
 * anything throws, first reporting the failure to the servlet self-test when it is enabled.
 */
package valvirel.core.servlet;

import drlvm.unsafe.Inaccessible;

import java.util.List;
import java.util.Map;

import valvirel.core.access.CookieAccess;
import valvirel.core.armr.http.HttpRuleBackend;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.HttpUtils;

@Inaccessible
final class InputValidationHandle {

	private InputValidationHandle() {}

	static Object[] getValidatedCookies(final Object[] cookies) {
		try {
			// Kept cookies are compacted to the front of this same-length copy, and null entries
			// are skipped, so they are dropped.
			Object[] retainedCookies = ArraysUtils.copyOf(cookies, cookies.length);
			int retainedIndex = 0;
			for (Object cookie : cookies) {
				if(cookie == null) {
					continue;
				}
				String name = CookieAccess.get().getName(cookie);
				String value = CookieAccess.get().getValue(cookie);
				if (HttpRuleBackend.validateRequestCookie(name, value) != null) {
					// Retain only valid cookies
					retainedCookies[retainedIndex++] = cookie;
				}
			}
			// When every cookie passes, the original array is returned without copying; with three
			// cookies and one rejected, retainedIndex is 2 and a two-element copy is returned.
			if (cookies.length == retainedIndex) {
				return cookies;
			} else {
				return ArraysUtils.copyOf(retainedCookies, retainedIndex);
			}
		} catch (Throwable t) {
			if (BuiltInSelfTest.SERVLET.isEnabled()) {
				BuiltInSelfTest.SERVLET.fail(t);
			}
			// If processing fails use the original cookies
			return cookies;
		}
	}

	static String getValidatedQueryString(final String queryString) {
		try {
			final Map<String, List<String>> queryParameters = HttpUtils.getParameters(queryString);
			if (queryParameters == null) {
				return queryString;
			} else {
				final StringBuilder builder = new StringBuilder();
				// Filter them out and reconstruct the query string
				for (final Map.Entry<String, List<String>> entry : queryParameters.entrySet()) {
					final List<String> values = entry.getValue();
					final String name = entry.getKey();
					for (final String value : values) {
						// The validated value replaces the original, and a null result drops that
						// pair. Each kept pair ends with '&', so the result ends with '&' or is
						// empty if nothing passes.
						final String validatedValue = HttpRuleBackend.validateParameter(name, value);
						if (validatedValue != null) {
							builder.append(name);
							builder.append("=");
							builder.append(validatedValue);
							builder.append("&");
						}
					}
				}
				return builder.toString();
			}
		} catch (Throwable t) {
			if (BuiltInSelfTest.SERVLET.isEnabled()) {
				BuiltInSelfTest.SERVLET.fail(t);
			}
			// If processing fails use the original query string
			return queryString;
		}
	}

}
