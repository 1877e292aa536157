/*
 * Static entry points that look up the HTTP rule storage in ArmrRules and apply it to the current
 * request, whose URI comes from ServletServiceEvent. The input-validation side checks parameters,
 * cookies, headers and the method, passes values through unchanged when no HTTP storage is
 * present, and signals rejection by returning null. The injection side reports whether a cookie or
 * header value carries a tainted newline under a rule for the current URI. It logs a CEF event
 * when the rule asks for one and returns whether the rule's action is protective.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrRuleType;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpInjectionType;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.ArmrRules;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;
import valvirel.core.utils.StringUtils;

@Inaccessible
public final class HttpRuleBackend {

	//-------------------------------------------------------
	// Input Validation Rules
	//-------------------------------------------------------
	
	public static boolean isInputValidationEnabled() {
		final HttpRuleStorage httpRuleStorage = getHttpRuleStorage();
		return httpRuleStorage != null && httpRuleStorage.hasInputValidationRules();
	}
	
	public static String[] validateParameter(final String name, final String[] parameterArray) {
		// Validates every value and returns null if any one of them comes back null; otherwise the
		// original array is returned, so values the storage converted are not passed back.
		if (parameterArray == null) {
			return null;
		}
		
		final HttpRuleStorage httpRuleStorage = getHttpRuleStorage();
		if (httpRuleStorage == null) {
			return parameterArray;
		}
		
		for (final String parameterValue : parameterArray) {
			final String convertedValue = validateParameter(httpRuleStorage, name, parameterValue);
			if (convertedValue == null) {
				return null;
			}
		}
		return parameterArray;
	}

	private static HttpRuleStorage getHttpRuleStorage() {
		return (HttpRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.HTTP);
	}
	
	public static String validateParameter(final String name, final String value) {
		// A null value returns null before the storage is consulted.
		if (value == null) {
			return null;
		}
		
		final HttpRuleStorage httpRuleStorage = getHttpRuleStorage();
		if (httpRuleStorage == null) {
			return value;
		}
		return validateParameter(httpRuleStorage, name, value);
	}
	
	private static String validateParameter(final HttpRuleStorage httpRuleStorage, final String parameterName, final String parameterValue) {
		return httpRuleStorage.validateParameter(ServletServiceEvent.getCurrentHttpRequestURI(), parameterName, parameterValue);
	}
	
	public static String getValidatedCookieHeader(final String originalValue) {
		if (originalValue == null || originalValue.length() == 0) {
			return originalValue;
		}
		
		// The header is split on ';' and each piece at its first '='. The name is trimmed, and a
		// piece without '=' is validated with an empty value. Kept pieces are appended verbatim
		// with a trailing ';'.
		final String[] strings = originalValue.split(";");
		
		final StringBuilder newCookieValue = new StringBuilder();
		boolean removedCookie = false;
		
		for (final String cookieString : strings) {
			// CHECKSTYLE.OFF: MagicNumber
			final String[] split = cookieString.split("=", 2);
			// CHECKSTYLE.ON: MagicNumber
			final String cookieName = split[0].trim();
			final String cookieValue = split.length > 1 ? split[1] : "";
			final String convertedCookieValue = validateRequestCookie(cookieName, cookieValue);

			if (convertedCookieValue != null) {
				newCookieValue.append(cookieString).append(';');
			} else {
				removedCookie = true;
			}
		}
		
		// With nothing removed, the original string is returned untouched. Otherwise the rebuilt
		// text is trimmed and handed to StringUtils.trimCharacter with ';'. For "a=1; b=2" with
		// 'a' rejected, the builder holds " b=2;", which is trimmed to "b=2;" before that call.
		if (removedCookie == false) {
			return originalValue;
		} else {
			final String str = newCookieValue.toString().trim();
			return StringUtils.trimCharacter(str, ';');
		}
	}
	
	public static String validateRequestCookie(final String name, final String value) {
		// Returns the storage's result for the current URI, or the value itself when no HTTP
		// storage is registered; a null result makes getValidatedCookieHeader drop the cookie.
		final HttpRuleStorage rulesStorage = getHttpRuleStorage();
		if (rulesStorage == null) {
			return value;
		}
		return rulesStorage.validateCookie(ServletServiceEvent.getCurrentHttpRequestURI(), name, value);
	}
	
	public static String validateRequestHeader(final String name, final String value) {
		if (value == null) {
			return null;
		}
		
		final HttpRuleStorage rulesStorage = getHttpRuleStorage();
		if (rulesStorage == null) {
			return value;
		}
		return rulesStorage.validateHeader(ServletServiceEvent.getCurrentHttpRequestURI(), name, value);
	}
	
	public static String validateMethod(final String value) {
		if (value == null) {
			return null;
		}
		
		final HttpRuleStorage rulesStorage = getHttpRuleStorage();
		if (rulesStorage == null) {
			return value;
		}
		return rulesStorage.validateMethod(ServletServiceEvent.getCurrentHttpRequestURI(), value);
	}
	
	
	//-------------------------------------------------------
	// Injection prevention Rules
	//-------------------------------------------------------
	
	private static ArmrHttp getHeaderInjectionRule(final HttpRuleStorage httpRuleStorage) {
		if (!httpRuleStorage.hasHeaderInjectionRules()) {
			return null;
		}
		return httpRuleStorage.getHeaderInjectionRule(ServletServiceEvent.getCurrentHttpRequestURI());
	}
	
	private static ArmrHttp getCookieInjectionRule(final HttpRuleStorage httpRuleStorage) {
		if (!httpRuleStorage.hasCookiesInjectionRules()) {
			return null;
		}
		return httpRuleStorage.getCookiesInjectionRule(ServletServiceEvent.getCurrentHttpRequestURI());
	}
	
	private static ArmrHttp getInjectionRule(ArmrHttpInjectionType type, final HttpRuleStorage httpRuleStorage) {
		// Only COOKIES and HEADERS have rules; any other type is reported to the ARMR self-test
		// and yields null, which callers treat as no rule.
		if (type == ArmrHttpInjectionType.COOKIES) {
			return getCookieInjectionRule(httpRuleStorage);
		} else if (type == ArmrHttpInjectionType.HEADERS) {
			return getHeaderInjectionRule(httpRuleStorage);
		} else {
			BuiltInSelfTest.ARMR.failIfEnabled(type, "COOKIES and HEADERS are the only possibilities");
			return null;
		}
	}
	

	public static boolean shouldPerformCRLFInjectionAttackOnCookies() {
		// True only when HTTP storage exists and a cookie injection rule applies to the current
		// request URI.
		final HttpRuleStorage httpRuleStorage = getHttpRuleStorage();
		return httpRuleStorage != null && getInjectionRule(ArmrHttpInjectionType.COOKIES, httpRuleStorage) != null;
	}

	public static boolean validateCRLFInjectionAttackOnCookies(final String componentType, final String componentName, final String cookieValue) {
		return validateCRLFInjectionAttack(ArmrHttpInjectionType.COOKIES, componentType, componentName, cookieValue);
	}
	
	public static boolean validateCRLFInjectionAttackOnHeaders(final String componentType, final String componentName, final String headerValue) {
		return validateCRLFInjectionAttack(ArmrHttpInjectionType.HEADERS, componentType, componentName, headerValue);
	}
	
	private static boolean validateCRLFInjectionAttack(final ArmrHttpInjectionType type, final String componentType, final String componentName, final String componentValue) {
		// Returns true only when storage exists, a rule of this type applies to the current URI,
		// the value holds a tainted newline, and the rule's action is protective. Logging depends
		// only on the rule's shouldLog flag, so a rule that logs but does not protect records the
		// event and still returns false. The event carries the component type, the name and the
		// full value.
		final HttpRuleStorage httpRuleStorage = getHttpRuleStorage();
		if (httpRuleStorage == null) {
			return false;
		}
		
		final ArmrHttp injectionRule = getInjectionRule(type, httpRuleStorage);
		if (injectionRule == null) {
			return false;
		}
		
		if (!containsTaintedCRLF(componentValue)) {
			return false;
		}
		
		if (injectionRule.getAction().shouldLog() == ArmrBoolean.TRUE) {
			final CefEvent event = httpRuleStorage.getLogger().buildRuleExecutionEvent(injectionRule, "HTTP response header injection", CefEventLimits.isAboveLimit(injectionRule));
			event.addExtension("componentType", componentType);
			event.addExtension("componentName", componentName);
			event.addExtension("componentValue", componentValue);
			event.commit();
		}
		
		return HttpArmrRuleReader.isProtectAction(injectionRule);
	}
	
	private static boolean containsTaintedCRLF(final String string) {
		// Checks only characters whose taint entry at the same index is non-null, using
		// StringUtils.isNewLine. Example: in "a\r\nb" with only 'b' tainted, the result is false
		// because the newline characters are untainted. Null or empty input returns false.
		if (StringUtils.isNullOrEmpty(string)) {
			return false;
		}
		
		final TaintData[] taintData = TaintBackend.getTaintData(string);
		final int len = string.length();
		for (int i = 0; i < len; i++) {
			final char c = string.charAt(i);
			// Check only tainted characters
			if (taintData[i] == null) {
				continue;
			}
			if (StringUtils.isNewLine(c)) {
				return true;
			}
		}
		return false;
	}
}
