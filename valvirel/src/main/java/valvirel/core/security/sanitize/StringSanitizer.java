package valvirel.core.security.sanitize;

import renlera.api.core.ArmrRuleType;
import renlera.java.ArmrPrimitives;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.sanitization.ArmrSanitizationRuleWrapper;
import valvirel.core.armr.sanitization.SanitizationRuleStorage;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefLogUtils;

/**
 * Applies the sanitization rule of the request URI to request values: each value not named in the
 * rule's ignore list is classified by the {@link PayloadClassifier}, logged as the rule says, and
 * reported as {@link SanitizerResult#ATTACK} when the rule blocks it.
 */
public final class StringSanitizer {

	private StringSanitizer() {
	}

	/**
	 * True while sanitization rules are active.
	 */
	public static boolean isSanitizationEnabled() {
		final SanitizationRuleStorage storage = getRuleStorage();
		return storage != null && !storage.isEmpty();
	}

	/**
	 * @param value          the request value; null is SAFE.
	 * @param loggingDetails where the value comes from (parameter, field or map key name).
	 * @param uri            the request URI that selects the rule.
	 * @return ATTACK when the value is an attack (or undetermined and the rule treats such values
	 * as unsafe) and the rule protects; otherwise SAFE, or UNDETERMINED for a value let through
	 * unclassified.
	 */
	public static SanitizerResult logAndSanitize(String value, LoggingDetails loggingDetails, String uri) {
		if (value == null) {
			return SanitizerResult.SAFE;
		}
		final SanitizationRuleStorage storage = getRuleStorage();
		if (storage == null) {
			return SanitizerResult.SAFE;
		}
		final ArmrSanitizationRuleWrapper wrapper = storage.findRule(uri);
		// A URI with no rule, or a value whose name the rule ignores, is SAFE without ever being
		// classified or logged.
		if (wrapper == null || isIgnored(wrapper, loggingDetails)) {
			return SanitizerResult.SAFE;
		}

		switch (PayloadClassifier.classify(value, uri)) {
			case ATTACK:
				if (wrapper.shouldLog()) {
					commit(storage.buildSanitizationCEFEvent(wrapper), value, loggingDetails);
				}
				// An allowed rule still logs the attack when logging is on, but the value passes
				// as SAFE.
				return wrapper.isAllowed() ? SanitizerResult.SAFE : SanitizerResult.ATTACK;
			case UNDETERMINED:
				if (wrapper.isUndeterminedValuesLoggingOn()) {
					// Undetermined values get their own event plus the HTTP metadata extensions;
					// the attack branch adds no such extensions here.
					final CefEvent event = SanitizationRuleStorage.buildUndeterminedCefEvent(wrapper);
					CefLogUtils.writeHttpMetadataExtensions(event);
					commit(event, value, loggingDetails);
				}
				// Either flag lets the value through as UNDETERMINED; only with both off does an
				// undetermined value become ATTACK.
				return wrapper.areUndeterminedValuesSafe() || wrapper.isAllowed()
						? SanitizerResult.UNDETERMINED
						: SanitizerResult.ATTACK;
			default:
				return SanitizerResult.SAFE;
		}
	}

	/**
	 * Sanitizes each value; ATTACK as soon as one value is an attack.
	 */
	public static SanitizerResult logAndSanitize(String[] values, LoggingDetails loggingDetails, String uri) {
		SanitizerResult result = SanitizerResult.SAFE;
		if (values == null) {
			return result;
		}
		for (String value : values) {
			final SanitizerResult valueResult = logAndSanitize(value, loggingDetails, uri);
			// The first ATTACK ends the loop, so later values are neither classified nor logged.
			if (valueResult == SanitizerResult.ATTACK) {
				return valueResult;
			}
			// UNDETERMINED outranks SAFE in the combined result, and a later SAFE value does not
			// reset it.
			if (valueResult == SanitizerResult.UNDETERMINED) {
				result = valueResult;
			}
		}
		return result;
	}

	private static SanitizationRuleStorage getRuleStorage() {
		return ArmrRules.getRulesFor(ArmrRuleType.SANITIZATION);
	}

	/**
	 * A value is ignored when the rule's ignore list names its parameter, field or map key.
	 */
	private static boolean isIgnored(ArmrSanitizationRuleWrapper wrapper, LoggingDetails loggingDetails) {
		return wrapper.hasIgnore()
				&& ArmrPrimitives.toJavaBoolean(wrapper.getIgnore().contains(
						ArmrPrimitives.newArmrString(loggingDetails.getPlainAttribute())));
	}

	private static void commit(CefEvent event, String value, LoggingDetails loggingDetails) {
		event.addExtension("componentType", loggingDetails.getCls().getName());
		event.addExtension("componentName", loggingDetails.getFormattedAttribute());
		event.addExtension("payload", value);
		event.commit();
	}
}
