/*
 * Stages incoming ARMR rules and routes each one either into a legacy RuleSet or into a per-type
 * bounded rule storage, then swaps the staged storages in as the live set. Callers must run
 * prepareForNewRules, then addRule for each rule, then commitRules or clearPendingRules, and the
 * public mutators throw IllegalStateException when called out of that order. Storages sit in lists
 * indexed by ArmrRuleType ordinal: one pending list is filled while the volatile active list is
 * read through getRulesFor. commitRules decides per type whether to keep, replace, clear or fall
 * back to the old storage.
 */
package valvirel.core.armr;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.api.dns.ArmrDns;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.library.ArmrLibrary;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.patch.ArmrPatch;
import renlera.api.process.ArmrProcess;
import renlera.api.sanitization.ArmrSanitization;
import renlera.api.socket.ArmrSocket;
import renlera.api.sql.ArmrSql;
import renlera.java.ArmrPrimitives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valvirel.core.armr.file.FileSystemRuleStorage;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.armr.marshal.MarshalRuleStorage;
import valvirel.core.armr.patch.PatchRuleStorage;
import valvirel.core.armr.sanitization.SanitizationRuleStorage;
import valvirel.core.armr.socket.ArmrSocketRuleStorage;
import valvirel.core.armr.sqli.SqlRuleStorage;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.Environment;
import valvirel.core.jaf.ArmrRuleToLegacyRule;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.InvalidRuleExceptionLinkFailure;
import valvirel.core.jaf.JavaApplicationFirewall;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.logging.CefSeverity;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.ObjectsUtils;

public class ArmrRules {

	/**
	 * Host OS is resolved once at class load; isRuleIsApplicableToOs compares its lowercased
	 * string against each rule's target list.
	 */
	static OSInfo osInfo = OSInfo.getHostInfo();

	static final ArmrList ANY_OPERATING_SYSTEM = ArmrPrimitives.newArmrList(ArmrGeneralConstants.ANY_KEY);

	/**
	 * HTTP security features whose rules may carry a full stacktrace action; a full stacktrace on
	 * any other feature makes addRuleIfSupported reject the rule.
	 */
	private static final List<ArmrHttpFeaturePattern> STACKTRACE_SUPPORTED_HTTP_FEATURES = Arrays.asList(
			ArmrHttpFeaturePattern.INPUT_VALIDATION,
			ArmrHttpFeaturePattern.XSS,
			ArmrHttpFeaturePattern.CSRF,
			ArmrHttpFeaturePattern.OPEN_REDIRECT
	);

	/**
	 * Volatile so lock-free readers of getRulesFor and commitRules see whichever list was last
	 * assigned; commitRules replaces it with a whole new list at its end.
	 */
	private static volatile ArrayList<ArmrBoundedRuleStorage<? extends ArmrRule>> activeRuleStorages = createStoragesArray();

	/**
	 * Non-null only between prepareForNewRules and commitRules or clearPendingRules; the null
	 * check is how call order is enforced.
	 */
	private static ArrayList<ArmrBoundedRuleStorage<? extends ArmrRule>> pendingRuleStorages;
	/**
	 * Read without locking by containsActiveRules, so it is only written once, after the new
	 * active list has been assigned.
	 */
	private static volatile boolean activeRulesExists = false;
	private static ArmrLogger logger;

	static void setLogger(ArmrLogger logger) {
		ArmrRules.logger = logger;
	}

	/**
	 * A second call without an intervening commit or clear throws. Each round gets a fresh
	 * ArmrLogger, which every storage created during that round receives.
	 */
	public static synchronized void prepareForNewRules() {
		if (pendingRuleStorages != null) {
			throw new IllegalStateException("Duplicate call to prepareForNewRules()");
		}

		pendingRuleStorages = createStoragesArray();
		logger = new ArmrLogger();
	}

	/**
	 * Pre-fills one null slot per rule type so set(ordinal, ...) works without growing the list; a
	 * null slot means no storage exists for that type.
	 */
	private static ArrayList<ArmrBoundedRuleStorage<? extends ArmrRule>> createStoragesArray() {
		ArrayList<ArmrBoundedRuleStorage<? extends ArmrRule>> ruleStorages = new ArrayList<>();
		// Slots are looked up by ArmrRuleType.ordinal()
		for (int i = 0; i < ArmrRuleType.values().length; ++i) {
			ruleStorages.add(null);
		}
		return ruleStorages;
	}

	/**
	 * A rule without a stacktrace attribute passes; with one, only the value "full" in any letter
	 * case passes, so "FULL" is accepted and "partial" is rejected.
	 */
	private static boolean isStacktraceValid(ArmrActionableRule rule) {
		if (!ArmrPrimitives.toJavaBoolean(rule.getAction().hasStacktrace())) {
			return true;
		}
		return "full".equalsIgnoreCase(rule.getAction().getStacktrace().toString());
	}

	/**
	 * Cheap filters run first and log the reason at a fixed CEF severity: OS, supported ARMR
	 * version, environment, then stacktrace value. Because the pending-list check comes after
	 * them, a filtered rule returns false even when no round has been prepared.
	 */
	public static synchronized boolean addRule(ArmrRule rule, RuleSet[] ruleSets) throws InvalidRuleException {
		logger.logRuleLoad(rule);

		if (!isRuleIsApplicableToOs(rule)) {
			logger.logRuleLinkFailure(
					rule, "rule is not applicable to the currently running operating system", CefSeverity.LOW);
			return false;
		}

		if (!ArmrSupport.getArmrCapabilities().isSupportedVersion(rule.getApp().getRequiredVersion())) {
			logger.logRuleLinkFailure(rule,
					"agent does not support rules with " + rule.getApp().getRequiredVersion() + " ARMR version",
					CefSeverity.VERY_HIGH);
			return false;
		}

		if (!Environment.getEnvironment().supportsArmrRule(rule)) {
			logger.logRuleLinkFailure(
					rule, "rule is not supported on the " + Environment.getEnvironment(), CefSeverity.LOW);
			return false;
		}

		if (rule instanceof ArmrActionableRule && !isStacktraceValid((ArmrActionableRule) rule)) {
			logger.logRuleLinkFailure(
					rule, "rule action stacktrace attribute is invalid", CefSeverity.VERY_HIGH);
			return false;
		}

		if (pendingRuleStorages == null) {
			throw new IllegalStateException("prepareForPendingRules() must be called before adding rules");
		}

		return addRuleIfSupported(rule, ruleSets);
	}

	private static boolean isStacktraceAllowed(ArmrHttpFeaturePattern httpFeaturePattern) {
		return STACKTRACE_SUPPORTED_HTTP_FEATURES.contains(httpFeaturePattern);
	}

	/**
	 * Returns whether the rule was accepted. Rules for DNS, process, library, path traversal,
	 * set-headers, XSS, Java deserialization and TCP-to-SSL/TLS socket upgrades go to the legacy
	 * RuleSets; the rest go to a storage created lazily in the pending slot for their type. A
	 * link-failure exception is logged at LOW severity and turned into false, while other
	 * InvalidRuleExceptions propagate.
	 */
	@SuppressWarnings("unchecked")
	private static boolean addRuleIfSupported(ArmrRule rule, RuleSet[] ruleSets) throws InvalidRuleException {
		ArmrRuleType ruleType = rule.getRuleType();
		try {
			switch (ruleType) {
				case DNS:
					// The legacy transfer's own result is returned, unlike PROCESS and LIBRARY
					// below, which report success whenever transfer does not throw.
					return ArmrRuleToLegacyRule.transfer((ArmrDns) rule, ruleSets);

				case FILESYSTEM:
					ArmrFileSystem fsRule = (ArmrFileSystem) rule;
					// Path traversal rules are handled by the legacy rule sets
					if (fsRule.onPathTraversalAbsolute() == ArmrBoolean.TRUE || fsRule.onPathTraversalRelative() == ArmrBoolean.TRUE) {
						ArmrRuleToLegacyRule.transferPathTraversal(fsRule, ruleSets);
						return true;
					}
					FileSystemRuleStorage fsRuleStorage = getRulesFor(pendingRuleStorages, ruleType);
					if (fsRuleStorage == null) {
						fsRuleStorage = new FileSystemRuleStorage(logger);
						pendingRuleStorages.set(ruleType.ordinal(), fsRuleStorage);
					}
					return fsRuleStorage.addRule((ArmrFileSystem) rule);

				case HTTP: {
					ArmrHttp httpRule = (ArmrHttp) rule;
					// Runs before the feature routing below. For example, a SET_HEADERS rule with
					// a full stacktrace is rejected here, while a full-stacktrace XSS rule passes
					// and is then sent to the legacy sets.
					if (!isStacktraceAllowed(httpRule.getSecurityFeature()) && ArmrRuleReader.isStacktraceFull(httpRule)) {
						logger.logRuleLinkFailureActionStacktraceNotAllowed(httpRule);
						return false;
					}

					if (ArmrHttpFeaturePattern.SET_HEADERS.equals(httpRule.getSecurityFeature())) {
						ArmrRuleToLegacyRule.transferSetHeaders(httpRule, ruleSets);
						return true;
					}

					if (ArmrHttpFeaturePattern.XSS.equals(httpRule.getSecurityFeature())) {
						ArmrRuleToLegacyRule.transferXss(httpRule, ruleSets);
						return true;
					}

					HttpRuleStorage httpRuleStorage = getRulesFor(pendingRuleStorages, ruleType);
					if (httpRuleStorage == null) {
						httpRuleStorage = new HttpRuleStorage(logger);
						pendingRuleStorages.set(ruleType.ordinal(), httpRuleStorage);
					}
					return httpRuleStorage.addRule((ArmrHttp) rule);
				}

				case MARSHAL: {
					ArmrMarshal marshalRule = (ArmrMarshal) rule;
					ArmrList armrDeserializeTypes = marshalRule.getArmrDeserializeTypes();
					// A null type list or one lacking the Java key keeps the rule in
					// MarshalRuleStorage.
					if (armrDeserializeTypes != null &&
							ArmrPrimitives.toJavaBoolean(armrDeserializeTypes.contains(ArmrGeneralConstants.JAVA_KEY))) {
						ArmrRuleToLegacyRule.transfer((ArmrMarshal) rule, ruleSets);
						return true;
					}

					MarshalRuleStorage marshalRuleStorage = getRulesFor(pendingRuleStorages, ruleType);
					if (marshalRuleStorage == null) {
						marshalRuleStorage = new MarshalRuleStorage(logger);
						pendingRuleStorages.set(ruleType.ordinal(), marshalRuleStorage);
					}
					return marshalRuleStorage.addRule(marshalRule);
				}

				case PATCH:
					PatchRuleStorage patchRuleStorage = getRulesFor(pendingRuleStorages, ruleType);
					if (patchRuleStorage == null) {
						patchRuleStorage = new PatchRuleStorage(logger);
						pendingRuleStorages.set(ruleType.ordinal(), patchRuleStorage);
					}
					return patchRuleStorage.addRule((ArmrPatch) rule);

				case PROCESS:
					ArmrRuleToLegacyRule.transfer((ArmrProcess) rule, ruleSets);
					return true;

				case SANITIZATION:
					SanitizationRuleStorage sanitizationRuleStorage = getRulesFor(pendingRuleStorages, ruleType);
					if (sanitizationRuleStorage == null) {
						sanitizationRuleStorage = new SanitizationRuleStorage(logger);
						pendingRuleStorages.set(ruleType.ordinal(), sanitizationRuleStorage);
					}
					return sanitizationRuleStorage.addRule((ArmrSanitization) rule);

				case SOCKET:
					ArmrSocket socketRule = (ArmrSocket) rule;
					if (ArmrRuleToLegacyRule.isTcpToSslOrTlsUpgrade(socketRule)) {
						return ArmrRuleToLegacyRule.transfer(socketRule, ruleSets);
					}
					ArmrSocketRuleStorage armrSocketRuleStorage = getRulesFor(pendingRuleStorages, ruleType);
						if (armrSocketRuleStorage == null) {
							armrSocketRuleStorage = new ArmrSocketRuleStorage(logger);
							pendingRuleStorages.set(ruleType.ordinal(), armrSocketRuleStorage);
						}
						return armrSocketRuleStorage.addRule(socketRule);

				case SQL:
					SqlRuleStorage sqlRuleStorage = getRulesFor(pendingRuleStorages, ruleType);
					if (sqlRuleStorage == null) {
						sqlRuleStorage = new SqlRuleStorage(logger);
						pendingRuleStorages.set(ruleType.ordinal(), sqlRuleStorage);
					}

					return sqlRuleStorage.addRule((ArmrSql) rule);

				case LIBRARY:
					ArmrRuleToLegacyRule.transfer((ArmrLibrary) rule, ruleSets);
					return true;

				// Reached for rule types without a case; the rule is logged as unsupported and
				// false is returned below.
				default:
					logger.logRuleLinkFailure(rule, "rule type " + rule.getRuleType() + " is unsupported",
							CefSeverity.LOW);
			}
		} catch (InvalidRuleExceptionLinkFailure e) {
			logger.logRuleLinkFailure(rule, e.getMessage(), CefSeverity.LOW);
		}

		return false;
	}

	/**
	 * Only the filesystem storage derives internal rules from the firewall, and only if at least
	 * one filesystem rule created it this round.
	 */
	private static void createInternalRules(
			ArrayList<ArmrBoundedRuleStorage<? extends ArmrRule>> ruleStorages,
			JavaApplicationFirewall jaf) {
		FileSystemRuleStorage fileSystemRuleStorage = getRulesFor(ruleStorages, ArmrRuleType.FILESYSTEM);
		if (fileSystemRuleStorage != null) {
			fileSystemRuleStorage.createInternalRules(jaf);
		}
	}

	/**
	 * Example outcomes per slot: equal old and new keep the old storage without recommitting; an
	 * empty or missing new storage clears the old one and leaves the slot null; a new storage
	 * whose commit fails falls back to recommitting the old one. The pending field is borrowed as
	 * the list being built, then published as active and reset to null so the next round can be
	 * prepared.
	 */
	public static synchronized void commitRules(JavaApplicationFirewall jaf) {
		if (pendingRuleStorages == null) {
			throw new IllegalStateException("prepareForNewRules() must be called before committing rules");
		}

		createInternalRules(pendingRuleStorages, jaf);

		boolean containsActiveRules = false;
		ArrayList<ArmrBoundedRuleStorage<? extends ArmrRule>> oldRuleStorages = pendingRuleStorages;
		pendingRuleStorages = createStoragesArray();

		for (int i = 0; i < oldRuleStorages.size(); ++i) {
			// Indexes match because both lists come from createStoragesArray and have one slot per
			// rule type.
			ArmrBoundedRuleStorage<? extends ArmrRule> oldStorage = activeRuleStorages.get(i);
			ArmrBoundedRuleStorage<? extends ArmrRule> newStorage = oldRuleStorages.get(i);

			// Equality is decided by ObjectsUtils.equals; an equal storage keeps its slot and is
			// not committed again.
			if (ObjectsUtils.equals(oldStorage, newStorage)) {
				pendingRuleStorages.set(i, oldStorage);
				if ((oldStorage != null) && (!oldStorage.isEmpty())) {
					containsActiveRules = true;
				}
				continue;
			} else if ((oldStorage != null) && (newStorage == null || newStorage.isEmpty())) {
				oldStorage.clear();
			}

			if (newStorage == null || newStorage.isEmpty()) {
				continue;
			}

			// The new storage is placed into the live list before commit, so readers may see it in
			// this slot while it commits; on failure the slot is set back to the old storage.
			activeRuleStorages.set(i, newStorage);

			boolean rulesWasCommitted = newStorage.commit();
			if (rulesWasCommitted) {
				containsActiveRules = true;
				if (oldStorage != null) {
					oldStorage.clear();
				}
			} else {
				//We have failed to commit new rules, fallback to previous rule storage
				activeRuleStorages.set(i, oldStorage);
				if ((oldStorage != null) && (!oldStorage.isEmpty())) {
					rulesWasCommitted = oldStorage.commit();
					if (rulesWasCommitted) {
						newStorage = oldStorage;
						containsActiveRules = true;
					}
				}

				// Reached when the new commit failed and the old storage is missing, empty or also
				// failed to commit; the slot is then left null.
				if (!rulesWasCommitted) {
					//Something is very wrong
					if (oldStorage != null) {
						BuiltInSelfTest.ARMR.failIfEnabled(
							"backup rule storage for " + oldStorage.getRuleType() +
							" rule type failed to commit rules");
					} else {
						BuiltInSelfTest.ARMR.failIfEnabled(
								"backup rule storage for " + "unknown" +
										" rule type failed to commit rules");

					}
					newStorage = null;
				}
			}
			pendingRuleStorages.set(i, newStorage);
		}
		activeRuleStorages = pendingRuleStorages;
		// Legacy RuleSets are consulted as well, so this is true when only path traversal, DNS or
		// other legacy-routed rules are loaded.
		activeRulesExists = containsActiveRules || areLegacyActiveRules();
		pendingRuleStorages = null;

	}

	/**
	 * Returns true as soon as any legacy rule type has a non-empty RuleSet.
	 */
	private static boolean areLegacyActiveRules() {
		for (RuleType ruleType : RuleType.values()) {
			if (!RuleSet.getRuleSet(ruleType).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Discards the staged storages without committing them; the active list is untouched and
	 * prepareForNewRules may be called again.
	 */
	public static synchronized void clearPendingRules() {
		pendingRuleStorages = null;
	}

	/**
	 * Returns the committed storage for the type cast to the caller's type, or null when no rule
	 * of that type is active.
	 */
	public static <T extends ArmrRuleStorage> T getRulesFor(ArmrRuleType ruleType) {
		if (activeRuleStorages == null) {
			return null;
		}
		return (T) getRulesFor(activeRuleStorages, ruleType);
	}

	@SuppressWarnings("unchecked")
	private static <T extends ArmrBoundedRuleStorage> T getRulesFor(
			ArrayList<ArmrBoundedRuleStorage<? extends ArmrRule>> storagesArray,
			ArmrRuleType ruleType) {
		return (T) storagesArray.get(ruleType.ordinal());
	}

	/**
	 * Only a list equal to the one-element ANY list counts as any OS. Otherwise the host's
	 * lowercased OSInfo string must appear as a constant in the rule's target list.
	 */
	private static boolean isRuleIsApplicableToOs(ArmrRule rule) {
		ArmrList list = rule.getTargetOSList();
		if (list.equals(ANY_OPERATING_SYSTEM)) {
			// the rule targets any operating system
			return true;
		}

		return ArmrPrimitives.toJavaBoolean(list.contains(ArmrPrimitives.newArmrConstant(osInfo.toString().toLowerCase())));
	}

	/**
	 * Reads the volatile flag without locking; the value reflects the last completed commitRules.
	 */
	public static boolean containsActiveRules() {
		return activeRulesExists;
	}

}
