/*
 * Holds the HTTP rules by passing each added rule to a sub-storage chosen by its security feature.
 * It answers request-time questions through those sub-storages: input validation of parameters,
 * cookies, headers and methods, same-origin CSRF checks and injection rule lookup. Each accepted
 * rule is also kept in a set. That set drives the link events logged at commit, the unlink and
 * unload events logged at clear, and equality. The validate methods never throw; on any failure
 * they return the value they were given.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrConstant;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.core.ArmrRuleType;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpInjectionType;

import drlvm.unsafe.Inaccessible;

import java.util.HashSet;
import java.util.Set;

import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.config.BuildInfo;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.CefSeverity;
import valvirel.core.utils.StringUtils;

@Inaccessible
public final class HttpRuleStorage extends ArmrBoundedRuleStorage<ArmrHttp> {

	private static final LogCategory LOG_CATEGORY = LogCategory.HTTP;
	private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();

	private final AuthenticateStorage authenticateStorage;
	private final CsrfRuleStorage csrfStorage;
	private final CsrfStpRuleStorage csrfStpStorage;
	private final HttpInputValidationStorage inputValidationStorage;
	private final OpenRedirectStorage openRedirectStorage;
	/**
	 * Headers and cookies use two separate instances of the same storage type, so a lookup in one
	 * never sees rules added to the other.
	 */
	private final HttpInjectionStorage headersInjectionStorage;
	private final HttpInjectionStorage cookiesInjectionStorage;
	/**
	 * Holds one entry per accepted rule, with equal rules collapsing into one. It is the only
	 * record used to log link, unlink and unload events and to compare storages.
	 */
	private final Set<ArmrHttp> rulesInStorage;

	/**
	 * Set to false only by a successful addRule and back to true only by clear. It records whether
	 * any rule was accepted, not what the sub-storages currently hold.
	 */
	private boolean isEmpty;

	public HttpRuleStorage(ArmrLogger logger) {
		super(logger);
		authenticateStorage = new AuthenticateStorage(logger);
		csrfStorage = new CsrfRuleStorage(logger);
		csrfStpStorage = new CsrfStpRuleStorage(logger);
		inputValidationStorage = new HttpInputValidationStorage(logger);
		openRedirectStorage = new OpenRedirectStorage(logger);
		headersInjectionStorage = new HttpInjectionStorage(logger);
		cookiesInjectionStorage = new HttpInjectionStorage(logger);
		rulesInStorage = new HashSet<>();
		isEmpty = true;
	}

	@Override
	public boolean addRule(ArmrHttp http) {
		boolean added = false;
		// Each case hands the rule to at most one sub-storage. RESPONSE_HEADER_INJECTION is split
		// further by injection type and CSRF by its configured algorithm. A rule that reaches no
		// sub-storage is logged as a link failure with LOW severity and leaves added false.
		switch (http.getSecurityFeature()) {
			case INPUT_VALIDATION:
				added = getInputValidationStorage().addRule(http);
				break;
			case OPEN_REDIRECT:
				added = openRedirectStorage.addRule(http);
				break;
			case RESPONSE_HEADER_INJECTION:
				if (ArmrHttpInjectionType.HEADERS == http.getInjectionType()) {
					added = headersInjectionStorage.addRule(http);
				} else if (ArmrHttpInjectionType.COOKIES == http.getInjectionType()) {
					added = cookiesInjectionStorage.addRule(http);
				} else {
					logger.logRuleLinkFailure(http, "unknown injection type " + http.getInjectionType(),
							CefSeverity.LOW);
				}
				break;
			case CSRF:
				final ArmrConstant algorithm = http.getCsrfConfiguration().getAlgorithm();
				if (ArmrHttpConstants.SAME_ORIGIN_KEY.equals(algorithm)) {
					added = csrfStorage.addRule(http);
				} else if (ArmrHttpConstants.SYNCHRONIZED_TOKENS_KEY.equals(algorithm)) {
					added = csrfStpStorage.addRule(http);
				} else {
					logger.logRuleLinkFailure(http, "http rule not supported yet", CefSeverity.LOW);
				}
				break;
			case SESSION_FIXATION:
				added = authenticateStorage.addRule(http);
				break;
			default:
				logger.logRuleLinkFailure(http, "http rule not supported yet", CefSeverity.LOW);
				break;
		}
		// Only a rule that a sub-storage accepted is tracked, so a rejected or unsupported rule is
		// neither linked at commit nor unlinked at clear.
		if (added) {
			rulesInStorage.add(http);
			isEmpty = false;
		}
		return added;
	}

	HttpInputValidationStorage getInputValidationStorage() {
		return inputValidationStorage;
	}

	public CsrfRuleStorage getCsrfStorage() {
		return csrfStorage;
	}

	public CsrfStpRuleStorage getCsrfStpStorage() {
		return csrfStpStorage;
	}

	public OpenRedirectStorage getOpenRedirectStorage() {
		return openRedirectStorage;
	}

	/**
	 * Returns the value unchanged when no input validation rules exist, when no target is found
	 * for this URI and name, or when the lookup or pipeline throws. Otherwise it returns the
	 * pipeline's result. For example, with rules present but none for name "id", a value "42"
	 * comes back as "42".
	 */
	String validateParameter(String uri, String name, String value) {
		if (!inputValidationStorage.hasInputValidationRules()) {
			return value;
		}
		try {
			InputValidationTarget targetForParameter = inputValidationStorage.getTargetForParameter(uri, name);
			if (targetForParameter == null) {
				return value;
			}
			return targetForParameter.getValidationPipeline().run(value);
		} catch (Throwable e) {
			if (DEBUG_BUILD) {
				VMLog.error(LogCategory.HTTP_INPUT,
						"Failed to perform input validation for parameter (name: " + name + ")", e);
			}
		}
		return value;
	}

	/**
	 * Same flow as validateParameter, with the target looked up among cookie rules.
	 */
	String validateCookie(String uri, String name, String value) {
		if (!inputValidationStorage.hasInputValidationRules()) {
			return value;
		}
		try {
			InputValidationTarget targetForCookie = inputValidationStorage.getTargetForCookie(uri, name);
			if (targetForCookie == null) {
				return value;
			}
			return targetForCookie.getValidationPipeline().run(value);
		} catch (Throwable e) {
			if (DEBUG_BUILD) {
				VMLog.error(LogCategory.HTTP_INPUT,
						"Failed to perform input validation for cookie (name: " + name + ")", e);
			}
		}
		return value;
	}

	/**
	 * Same flow as validateParameter, with the target looked up among header rules.
	 */
	String validateHeader(String uri, String name, String value) {
		if (!inputValidationStorage.hasInputValidationRules()) {
			return value;
		}
		try {
			InputValidationTarget targetForHeader = inputValidationStorage.getTargetForHeader(uri, name);
			if (targetForHeader == null) {
				return value;
			}
			return targetForHeader.getValidationPipeline().run(value);
		} catch (Throwable e) {
			if (DEBUG_BUILD) {
				VMLog.error(LogCategory.HTTP_INPUT,
						"Failed to perform input validation for header (name: " + name + ")", e);
			}
		}
		return value;
	}

	/**
	 * Guarded by the method-rule flag rather than the input-rule flag. It also returns early for a
	 * null or empty URI, since the target is found by URI alone; for example, uri "" returns value
	 * as is.
	 */
	String validateMethod(String uri, String value) {
		if (!inputValidationStorage.hasMethodValidationRules() || StringUtils.isNullOrEmpty(uri)) {
			return value;
		}
		try {
			InputValidationTarget targetForMethod = inputValidationStorage.getTargetForMethod(uri);
			if (targetForMethod == null) {
				return value;
			}
			return targetForMethod.getValidationPipeline().run(value);
		} catch (Throwable e) {
			if (DEBUG_BUILD) {
				VMLog.debug(LOG_CATEGORY, "Failed to perform input validation for method: " + value);
				VMLog.debugWithTrace(LOG_CATEGORY, e);
			}
		}
		return value;
	}

	ArmrHttp getHeaderInjectionRule(String name) {
		return headersInjectionStorage.getRule(name);
	}

	ArmrHttp getCookiesInjectionRule(String name) {
		return cookiesInjectionStorage.getRule(name);
	}

	@Override
	public boolean isEmpty() {
		return isEmpty;
	}

	public boolean hasAuthenticateSessionRule() {
		return !authenticateStorage.isEmpty();
	}

	/**
	 * True if either kind of rule exists, unlike the validate methods, which each check only their
	 * own kind.
	 */
	boolean hasInputValidationRules() {
		return inputValidationStorage.hasInputValidationRules() || inputValidationStorage.hasMethodValidationRules();
	}

	boolean hasCSRFRules() {
		return !csrfStorage.isEmpty();
	}

	boolean hasCsrfStpRule() {
		return !csrfStpStorage.isEmpty();
	}

	boolean hasHeaderInjectionRules() {
		return headersInjectionStorage.hasHeaderInjectionRules();
	}

	/**
	 * The cookie instance answers through the same method as the header instance, since both are
	 * HttpInjectionStorage.
	 */
	boolean hasCookiesInjectionRules() {
		return cookiesInjectionStorage.hasHeaderInjectionRules();
	}

	/**
	 * Returns false for a null URI, when no same-origin CSRF rules exist, or when the check
	 * throws.
	 */
	public boolean shouldValidateUriCSRFOrigins(String uri) {
		if (uri == null || csrfStorage.isEmpty()) {
			return false;
		}
		try {
			return csrfStorage.shouldValidateUri(uri);
		} catch (Throwable e) {
			if (DEBUG_BUILD) {
				VMLog.debug(LogCategory.CSRF_SAME_ORIGIN, "Failed to check if URI should be validated");
				VMLog.__assert(false, e);
			}
			return false;
		}
	}

	@Override
	public ArmrRuleType getRuleType() {
		return ArmrRuleType.HTTP;
	}

	@Override
	public boolean commit() {
		// The input-validation, open-redirect and injection storages must commit before the link
		// events are logged; if one throws, nothing is logged and false is returned.
		try {
			inputValidationStorage.commit();
			openRedirectStorage.commit();
			headersInjectionStorage.commit();
			cookiesInjectionStorage.commit();
			logRuleLinkEvents();
			return true;
		} catch (Throwable e) {
			if (DEBUG_BUILD) {
				VMLog.debug(LOG_CATEGORY, "Failed to commit the HTTP rule storage");
				VMLog.__assert(false, e);
			}
		}
		return false;
	}

	@Override
	public void clear() {
		// Empties the sub-storages first. Then each tracked rule has its event limits reset and
		// its unlink and unload events logged. Emptying the set last means a later commit logs no
		// links for these rules.
		authenticateStorage.clearRules();
		inputValidationStorage.clearRules();
		openRedirectStorage.clear();
		headersInjectionStorage.clearRules();
		cookiesInjectionStorage.clearRules();
		csrfStorage.clearRules();
		csrfStpStorage.clearRules();
		for (ArmrHttp http : rulesInStorage) {
			CefEventLimits.clear(http);
			logger.logRuleUnlink(http);
			logger.logRuleUnload(http);
		}
		rulesInStorage.clear();
		isEmpty = true;
	}

	/**
	 * Logs one link event per tracked rule; it is reached only from commit, after the sub-storages
	 * have committed.
	 */
	private void logRuleLinkEvents() {
		for (ArmrHttp http : rulesInStorage) {
			logger.logRuleLink(http);
		}
	}

	/**
	 * Two storages are equal when they track equal rule sets, whatever their sub-storages hold;
	 * hashCode uses the same set, so the two agree.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof HttpRuleStorage)) {
			return false;
		}
		HttpRuleStorage storage = (HttpRuleStorage) o;
		return rulesInStorage.equals(storage.rulesInStorage);
	}

	@Override
	public int hashCode() {
		return rulesInStorage.hashCode();
	}

}
