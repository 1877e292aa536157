/*
 * Holds HTTP input-validation rules for request parameters, cookies, headers and the request
 * method, and returns the single target whose validation stages apply to a given request URI and
 * name. Each validation type has three stores: exact-URI targets keyed by URI plus name,
 * wildcard-path tables holding name maps, and name-only maps for targets whose URI equals
 * ALL_URIS. addRule splits a rule into targets through HttpInputValidationTargetFactory, and
 * merges stages into the existing target when a store already holds the same key or name. commit
 * must run after rules are added. It copies all-URI stages into same-name exact and wildcard
 * targets and then commits every target, so a lookup that stops at its first hit still applies
 * those stages.
 */
package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpValidationType;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleStorage;
import valvirel.core.armr.pipeline.PipelineStage;
import valvirel.core.logging.CefSeverity;
import valvirel.core.utils.URIUtils;
import valvirel.core.utils.UriPathWithWildcardLookupTable;
import valvirel.core.utils.UriWildcardLocation;

@Inaccessible
final class HttpInputValidationStorage extends ArmrRuleStorage<ArmrHttp> {

	static final String ALL_URIS = ""; //$NON-NLS-1$
	
	/**
	 * Exact-URI targets per type, keyed by URI plus name; every getTargetFor method consults these
	 * first.
	 */
	private final HashMap<InputValidationKey, InputValidationTarget> parameterTargets = new HashMap<InputValidationKey, InputValidationTarget>();
	private final HashMap<InputValidationKey, InputValidationTarget> cookieTargets = new HashMap<InputValidationKey, InputValidationTarget>();
	private final HashMap<InputValidationKey, InputValidationTarget> headerTargets = new HashMap<InputValidationKey, InputValidationTarget>();
	private final HashMap<InputValidationKey, InputValidationTarget> methodTargets = new HashMap<InputValidationKey, InputValidationTarget>();
	
	/**
	 * Wildcard-path tables per type; each entry maps a target name to its target and is consulted
	 * when no exact key matches.
	 */
	private final UriPathWithWildcardLookupTable<HashMap<String, InputValidationTarget>> uriWildcardParameterTargets = new UriPathWithWildcardLookupTable<HashMap<String, InputValidationTarget>>();
	private final UriPathWithWildcardLookupTable<HashMap<String, InputValidationTarget>> uriWildcardCookieTargets = new UriPathWithWildcardLookupTable<HashMap<String, InputValidationTarget>>();
	private final UriPathWithWildcardLookupTable<HashMap<String, InputValidationTarget>> uriWildcardHeaderTargets = new UriPathWithWildcardLookupTable<HashMap<String, InputValidationTarget>>();
	private final UriPathWithWildcardLookupTable<HashMap<String, InputValidationTarget>> uriWildcardMethodTargets = new UriPathWithWildcardLookupTable<HashMap<String, InputValidationTarget>>();
	
	/**
	 * All-URI targets per type, keyed by name only; they are the last fallback in lookups and the
	 * source of the stages that commit inlines.
	 */
	private final HashMap<String, InputValidationTarget> parameterTargetForAll = new HashMap<String, InputValidationTarget>();
	private final HashMap<String, InputValidationTarget> cookieTargetForAll = new HashMap<String, InputValidationTarget>();
	private final HashMap<String, InputValidationTarget> headerTargetForAll = new HashMap<String, InputValidationTarget>();
	private final HashMap<String, InputValidationTarget> methodTargetForAll = new HashMap<String, InputValidationTarget>();
	
	/**
	 * Set once a parameter, cookie or header target has been stored; while it is false those three
	 * lookups return null without touching the maps. hasMethodValidationRules does the same for
	 * method lookups, and only clearRules resets either flag.
	 */
	private boolean hasInputValidationRules;
	private boolean hasMethodValidationRules;
	
	HttpInputValidationStorage(final ArmrLogger logger) {
		super(logger);
	}
	
	@Override
	public boolean addRule(final ArmrHttp httpRule) {
		final ArmrHttpValidationType type = httpRule.getInputValidation().getType();
		// Only the four kinds with their own stores are accepted; any other type is logged as a
		// link failure and the rule is rejected before any targets are built.
		if (type != ArmrHttpValidationType.PARAMETERS
				&& type != ArmrHttpValidationType.COOKIES
				&& type != ArmrHttpValidationType.HEADERS
				&& type != ArmrHttpValidationType.METHOD)
		{
			logger.logRuleLinkFailure(httpRule, "Invalid validation type from ARMR Http rule: " + type, CefSeverity.LOW);
			return false;
		}
		
		// One target per path and name pair; an empty array means the factory has already logged a
		// failure.
		final InputValidationTarget[] targets = HttpInputValidationTargetFactory.createTargets(httpRule, logger);
		
		for (final InputValidationTarget target : targets) {
			// A target with an invalid wildcard path stops the loop and rejects the rule, while
			// targets stored before it stay in place.
			if (!addTarget(type, target, httpRule)) {
				return false;
			}
			
			// The flag is set only after a target has been stored, so a rule that stores nothing
			// leaves its lookups disabled.
			setRuleStorageState(type);
		}

		// False when the factory returned no targets, for example after a null path or target
		// name.
		return targets.length > 0;
	}
	
	/**
	 * Maps the type to the flag its lookups check: the three input kinds share
	 * hasInputValidationRules, while METHOD has its own flag.
	 */
	private void setRuleStorageState(final ArmrHttpValidationType type) {
		switch (type) {
		case PARAMETERS:
		case COOKIES:
		case HEADERS:
			hasInputValidationRules = true;
			break;
		case METHOD:
			hasMethodValidationRules = true;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Stores a target in one of its type's three stores, chosen by the key's URI: ALL_URIS, a path
	 * without wildcards, or a path with wildcards. When the key or name is already present, the
	 * target is not stored; its stages are appended to the existing target instead, so two rules
	 * on the same name both run. Returns false only for a wildcard path that
	 * URIUtils.validateUriPathWildcards rejects.
	 */
	private boolean addTarget(final ArmrHttpValidationType type, final InputValidationTarget target, final ArmrHttp httpRule) {
		final InputValidationKey key = target.getKey();
		if (key.getUri().equals(ALL_URIS)) {
			final HashMap<String, InputValidationTarget> mapForAllUris = getMapForAllUris(type);
			
			final InputValidationTarget target2 = mapForAllUris.get(key.getName());
			if (target2 != null) {
				target2.addValidationStages(target.getValidationStages());
			} else {
				mapForAllUris.put(key.getName(), target);
			}
		}
		else {
			// The path check is skipped for ALL_URIS keys; any other URI must pass it before its
			// wildcard location is computed.
			if (!URIUtils.validateUriPathWildcards(key.getUri())) {
				logger.logRuleLinkFailure(httpRule, "invalid path in the HTTP input validation rule: " + key.getUri(), CefSeverity.LOW); //$NON-NLS-1$
				return false;
			}
			final UriWildcardLocation location = URIUtils.findWildcardLocation(key.getUri());

			if (UriWildcardLocation.NONE.equals(location)) {
				// add target with no wildcard
				final HashMap<InputValidationKey, InputValidationTarget> mapForSpecificTarget = getMapForSpecificTarget(type);
				if (mapForSpecificTarget.containsKey(key)) {
					final InputValidationTarget target2 = mapForSpecificTarget.get(key);
					target2.addValidationStages(target.getValidationStages());
				}
				else {
					mapForSpecificTarget.put(key, target);
				}
			} else {
				// add target with wildcard
				final UriPathWithWildcardLookupTable<HashMap<String, InputValidationTarget>> wildcardTargets = getUriWildcardParameterTargets(type);
				// Reuses the name map already registered in the table when it matches this
				// pattern; otherwise a new map is added under the path with its wildcards removed,
				// tagged with the wildcard location.
				HashMap<String, InputValidationTarget> targetsByName = wildcardTargets.match(key.getUri());
				if (targetsByName == null) {
					targetsByName = new HashMap<String, InputValidationTarget>();
					wildcardTargets.add(URIUtils.extractUriPathWithoutWildcards(key.getUri(), location), location, targetsByName);
				}
				final InputValidationTarget target2 = targetsByName.get(key.getName());
				if (target2 != null) {
					target2.addValidationStages(target.getValidationStages());
				} else {
					targetsByName.put(key.getName(), target);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * The default branches of this selector and the next two throw IllegalArgumentException;
	 * addRule filters types first, so on that path they only receive the four handled kinds.
	 */
	private HashMap<InputValidationKey, InputValidationTarget> getMapForSpecificTarget(final ArmrHttpValidationType type) {
		switch (type) {
		case PARAMETERS:
			return parameterTargets;
		case COOKIES:
			return cookieTargets;
		case HEADERS:
			return headerTargets;
		case METHOD:
			return methodTargets;
		default:
			throw new IllegalArgumentException("Invalid validation type: " + type);
		}
	}
	
	private HashMap<String, InputValidationTarget> getMapForAllUris(final ArmrHttpValidationType type) {
		switch (type) {
		case PARAMETERS:
			return parameterTargetForAll;
		case COOKIES:
			return cookieTargetForAll;
		case HEADERS:
			return headerTargetForAll;
		case METHOD:
			return methodTargetForAll;
		default:
			throw new IllegalArgumentException("Invalid validation type: " + type);
		}
	}
	
	private UriPathWithWildcardLookupTable<HashMap<String, InputValidationTarget>> getUriWildcardParameterTargets(final ArmrHttpValidationType type) {
		switch (type) {
		case PARAMETERS:
			return uriWildcardParameterTargets;
		case COOKIES:
			return uriWildcardCookieTargets;
		case HEADERS:
			return uriWildcardHeaderTargets;
		case METHOD:
			return uriWildcardMethodTargets;
		default:
			throw new IllegalArgumentException("Invalid validation type: " + type);
		}
	}
	
	/*package*/ InputValidationTarget getTargetForParameter(final String requestURI, final String parameterName) {
		// Returns the first match in this order: the exact URI and name, then the same name in a
		// wildcard path matching requestURI, then the all-URI target with that name, else null.
		// Only one target is returned, which is why commit copies all-URI stages into the more
		// specific targets. Example: rules for 'id' on one exact path and on ALL_URIS; a request
		// to that path gets the exact target, which by then holds the stages of both rules.
		if (!hasInputValidationRules) {
			return null;
		}
		
		final InputValidationKey keyForSpecificTarget = InputValidationKey.keyFor(requestURI, parameterName);
		InputValidationTarget target = parameterTargets.get(keyForSpecificTarget);

		if (target != null) {
			return target;
		}
		
		HashMap<String, InputValidationTarget> targetsByName = uriWildcardParameterTargets.match(requestURI);
		if (targetsByName != null) {
			target = targetsByName.get(keyForSpecificTarget.getName());
			if (target != null) {
				return target;
			}
		}
		return parameterTargetForAll.get(keyForSpecificTarget.getName());
	}

	/*package*/ InputValidationTarget getTargetForCookie(final String requestURI, final String cookieName) {
		// Same three-step lookup as getTargetForParameter, run over the cookie stores.
		if (!hasInputValidationRules) {
			return null;
		}
		
		final InputValidationKey keyForSpecificTarget = InputValidationKey.keyFor(requestURI, cookieName);
		InputValidationTarget target = cookieTargets.get(keyForSpecificTarget);
		
		if (target != null) {
			return target;
		}
		HashMap<String, InputValidationTarget> targetsByName = uriWildcardCookieTargets.match(requestURI);
		if (targetsByName != null) {
			target = targetsByName.get(keyForSpecificTarget.getName());
			if (target != null) {
				return target;
			}
		}
		return cookieTargetForAll.get(keyForSpecificTarget.getName());
	}
	
	/*package*/ InputValidationTarget getTargetForHeader(final String requestURI, final String headerName) {
		// Header counterpart of the parameter lookup, with the same order and a null result when
		// nothing matches.
		if (!hasInputValidationRules) {
			return null;
		}
		
		final InputValidationKey keyForSpecificTarget = InputValidationKey.keyFor(requestURI, headerName);
		InputValidationTarget target = headerTargets.get(keyForSpecificTarget);
		
		if (target != null) {
			return target;
		}
		
		HashMap<String, InputValidationTarget> targetsByName = uriWildcardHeaderTargets.match(requestURI);
		if (targetsByName != null) {
			target = targetsByName.get(keyForSpecificTarget.getName());
			if (target != null) {
				return target;
			}
		}
		
		return headerTargetForAll.get(keyForSpecificTarget.getName());
	}

	/*package*/ InputValidationTarget getTargetForMethod(final String requestURI) {
		// Gated by the method flag rather than the input flag. The name part of the key is the
		// METHOD constant's name, so targets stored under any other name are not found here.
		if (!hasMethodValidationRules) {
			return null;
		}
		final InputValidationKey keyForSpecificTarget = InputValidationKey.keyFor(requestURI, ArmrHttpValidationType.METHOD.name());

		InputValidationTarget target = methodTargets.get(keyForSpecificTarget);
		if (target != null) {
			return target;
		}
		
		HashMap<String, InputValidationTarget> targetsByName = uriWildcardMethodTargets.match(requestURI);
		if (targetsByName != null) {
			target = targetsByName.get(keyForSpecificTarget.getName());
			if (target != null) {
				return target;
			}
		}
		
		return methodTargetForAll.get(keyForSpecificTarget.getName());
	}
	
	/*package*/ final boolean hasInputValidationRules() {
		return hasInputValidationRules;
	}
	
	/*package*/ final boolean hasMethodValidationRules() {
		return hasMethodValidationRules;
	}

	/**
	 * Exact-URI stores are inlined and committed first, then every wildcard name map, and the
	 * all-URI targets last, only after their stages have been copied into the other stores. Always
	 * returns true.
	 */
	public boolean commit() {
		
		inlineStages(parameterTargetForAll.values(), parameterTargets);
		commit(parameterTargets.values());
		
		inlineStages(cookieTargetForAll.values(), cookieTargets);
		commit(cookieTargets.values());
		
		inlineStages(headerTargetForAll.values(), headerTargets);
		commit(headerTargets.values());
		
		inlineStages(methodTargetForAll.values(), methodTargets);
		commit(methodTargets.values());
		
		for (final HashMap<String, InputValidationTarget> map : uriWildcardParameterTargets.getAllValues()) {
			inlineWildcardStages(parameterTargetForAll.values(), map);
			commit(map.values());
		}
		for (final HashMap<String, InputValidationTarget> map : uriWildcardCookieTargets.getAllValues()) {
			inlineWildcardStages(cookieTargetForAll.values(), map);
			commit(map.values());
		}
		for (final HashMap<String, InputValidationTarget> map : uriWildcardHeaderTargets.getAllValues()) {
			inlineWildcardStages(headerTargetForAll.values(), map);
			commit(map.values());
		}
		for (final HashMap<String, InputValidationTarget> map : uriWildcardMethodTargets.getAllValues()) {
			inlineWildcardStages(methodTargetForAll.values(), map);
			commit(map.values());
		}
		
		commit(parameterTargetForAll.values());
		commit(cookieTargetForAll.values());
		commit(headerTargetForAll.values());
		commit(methodTargetForAll.values());
		
		return true;
	}
	
	/**
	 * For each all-URI target, appends its stages to every exact-URI target with the same name,
	 * whatever that target's URI. The name scan walks the whole map, so the cost grows with
	 * all-URI targets times exact targets. An empty all-URI collection returns at once.
	 */
	private static void inlineStages(final Collection<InputValidationTarget> allUriTargets, final HashMap<InputValidationKey, InputValidationTarget> specificTargets) {
		if (allUriTargets.isEmpty()) {
			return;
		}
		
		for (final InputValidationTarget allUriTarget : allUriTargets) {
			final ArrayList<InputValidationTarget> sameNameTargets = getInputValidationTargetsByName(specificTargets, allUriTarget.getName());
			final PipelineStage[] stages = allUriTarget.getValidationStages();
			for (final InputValidationTarget specificTarget : sameNameTargets) {
				specificTarget.addValidationStages(stages);
			}
		}
	}
	
	/**
	 * Wildcard counterpart: the name map is indexed directly, so only the same-name target in this
	 * one map receives the stages.
	 */
	private static void inlineWildcardStages(final Collection<InputValidationTarget> allUriTargets, final HashMap<String, InputValidationTarget> targetsByName) {
		for (final InputValidationTarget allUriTarget : allUriTargets) {
			final InputValidationTarget wildcardTarget = targetsByName.get(allUriTarget.getName());
			if (wildcardTarget != null) {
				wildcardTarget.addValidationStages(allUriTarget.getValidationStages());
			}
		}
	}
	
	/**
	 * Linear scan of the map's values comparing names with equals; returns an empty list when none
	 * match.
	 */
	private static ArrayList<InputValidationTarget> getInputValidationTargetsByName(final HashMap<InputValidationKey, InputValidationTarget> specificTargets, final String name) {
		ArrayList<InputValidationTarget> result = new ArrayList<InputValidationTarget>();
		final Collection<InputValidationTarget> values = specificTargets.values();
		for (final InputValidationTarget inputValidationTarget : values) {
			if (inputValidationTarget.getName().equals(name)) {
				result.add(inputValidationTarget);
			}
		}
		return result;
	}
	
	/**
	 * Commits each target in the collection; commit calls it once for every store.
	 */
	private static void commit(final Collection<InputValidationTarget> values) {
		for (final InputValidationTarget value : values) {
			value.commit();
		}
	}
	
	/**
	 * True only when all twelve stores are empty; the two flags are not consulted.
	 */
	@Override
	public boolean isEmpty() {
		return parameterTargets.isEmpty() && cookieTargets.isEmpty() && headerTargets.isEmpty() && methodTargets.isEmpty()
				&& uriWildcardParameterTargets.isEmpty() && uriWildcardCookieTargets.isEmpty() && uriWildcardHeaderTargets.isEmpty() && uriWildcardMethodTargets.isEmpty()
				&& parameterTargetForAll.isEmpty() && cookieTargetForAll.isEmpty() && headerTargetForAll.isEmpty() && methodTargetForAll.isEmpty();
	}
	
	/*package*/ void clearRules() {
		// Empties every store and resets both flags, so every lookup returns null until new rules
		// are added.
		parameterTargets.clear();
		cookieTargets.clear();
		headerTargets.clear();
		methodTargets.clear();
		
		uriWildcardParameterTargets.clear();
		uriWildcardCookieTargets.clear();
		uriWildcardHeaderTargets.clear();
		uriWildcardMethodTargets.clear();
		
		parameterTargetForAll.clear();
		cookieTargetForAll.clear();
		headerTargetForAll.clear();
		methodTargetForAll.clear();
		
		hasInputValidationRules = false;
		hasMethodValidationRules = false;
	}
}
