/*
 * Wraps an HTTP open-redirect rule. It reads the rule's subdomain exclusion, taint sources,
 * allow-or-detect outcome and logging flag once, at construction, and later reads return those
 * stored values. When a redirect is reported, logEvent builds a rule execution event carrying the
 * redirect target, local host details and taint data, then commits it.
 */
package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import java.util.EnumSet;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRuleWrapper;
import valvirel.core.armr.ArmrTaintedRuleStorage;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.ObjectsUtils;

public class OpenRedirectRuleWrapper implements ArmrRuleWrapper {

	private final ArmrLogger logger;
	private final ArmrHttp rule;
	private final boolean excludeSubdomains;
	private final EnumSet<TaintSource> taintSources;
	private final boolean isAllowed;
	private final boolean shouldLog;

	OpenRedirectRuleWrapper(ArmrLogger logger, ArmrHttp rule) {
		this.logger = logger;
		this.rule = rule;
		this.excludeSubdomains = ArmrPrimitives
				.toJavaBoolean(rule.getOpenRedirectConfiguration().shouldExcludeSubdomains());
		this.taintSources = ArmrRuleReader.createTaintSources(rule.getDataInputs());
		this.isAllowed = ArmrRuleReader.isAllowedOrDetect(rule);
		this.shouldLog = ArmrRuleReader.shouldLog(rule);
	}

	public ArmrHttp getRule() {
		return rule;
	}

	public boolean shouldExcludeSubdomains() {
		return excludeSubdomains;
	}

	public Set<TaintSource> getTaintSources() {
		return taintSources;
	}

	public boolean isAllowed() {
		return isAllowed;
	}

	public boolean shouldLog() {
		return shouldLog;
	}

	protected ArmrLogger logger() {
		return logger;
	}

	/**
	 * Does nothing when the rule is not set to log. Otherwise it flags the event when the rule is
	 * above its event limit and turns the taint data into extensions, so commit must stay the last
	 * step.
	 */
	public void logEvent(String redirectLocation, TaintData[] taintData, String localIpAddress, String localName,
			String serverName) {
		if (!shouldLog()) {
			return;
		}
		CefEvent event = logger().buildRuleExecutionEvent(getRule(), Messages.Http.openRedirectTo(redirectLocation),
				CefEventLimits.isAboveLimit(getRule()));
		event.addExtension("redirectLocation", redirectLocation);
		event.addExtension("localIpAddress", localIpAddress);
		event.addExtension("localName", localName);
		event.addExtension("serverName", serverName);
		ArmrTaintedRuleStorage.buildExtensionsFrom(taintData).writeTo(event);
		event.commit();
	}

	/**
	 * Equality follows the wrapped rule alone, so wrappers built from equal rules with different
	 * loggers are equal and hash alike.
	 */
	@Override
	public int hashCode() {
		return rule.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof OpenRedirectRuleWrapper)) {
			return false;
		}
		OpenRedirectRuleWrapper wrapper = (OpenRedirectRuleWrapper) o;
		return ObjectsUtils.equals(rule, wrapper.rule);
	}

}
