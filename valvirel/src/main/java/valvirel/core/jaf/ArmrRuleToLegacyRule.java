/*
 * Translates ARMR rule objects into legacy Rule lists and appends them to the rule set for the
 * matching RuleType. Each public transfer method takes that rule set from the array, calls a
 * private translate method, and adds what it returns. The translate methods build legacy parameter
 * strings of the form "value;source=a,b;option=x" and hand them to RuleFactory together with the
 * converted Action and the originating ARMR rule. Configurations that cannot be expressed are
 * logged or reported and produce an empty list. The DNS and socket transfers return whether
 * anything was added.
 */
package valvirel.core.jaf;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrFileSystemConstants;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.constants.ArmrSocketConstants;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrDataInputsRule;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.dns.ArmrDns;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrXss;
import renlera.api.library.ArmrLibrary;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.process.ArmrProcess;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketType;
import renlera.api.sql.ArmrInput;
import renlera.java.ArmrPrimitives;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.jaf.dns.DNSLookupRuleSet;
import valvirel.core.jaf.search.NativeRuleTree;
import valvirel.core.logging.CefSeverity;
import valvirel.core.utils.URIUtils;

public class ArmrRuleToLegacyRule
{

    /**
     * Shared by all translations to log rule-link failures.
     */
    private static final ArmrLogger SECURITY_LOGGER = new ArmrLogger();


    /**
     * The array is indexed by RuleType ordinal, so it needs a slot for each type used here; the
     * DNS and FILE_NATIVE slots are cast by their callers to DNSLookupRuleSet and NativeRuleTree.
     */
    private static RuleSet getRuleSet(
        final RuleSet[] ruleSets,
        final RuleType ruleType
    ) {
        return ruleSets[ruleType.ordinal()];
    }


    /**
     * Returns false when nothing was translated, for example when an IPv6 lookup target was
     * skipped.
     */
    public static boolean transfer(
        final ArmrDns armrDns,
        final RuleSet[] ruleSets
    ) throws InvalidRuleException {
        final DNSLookupRuleSet dnsLookupRuleSet =
            (DNSLookupRuleSet) getRuleSet(ruleSets, RuleType.NETWORK_DNS);
        List<Rule> translatedRules = translate(armrDns);
        dnsLookupRuleSet.addAll(translatedRules);
        return !translatedRules.isEmpty();
    }


    private static List<Rule> translate(
        final ArmrDns armrDns
    ) throws InvalidRuleException {
        // A rule for all targets becomes a single "*" parameter, and the lookup target is not
        // read.
        if (ArmrPrimitives.toJavaBoolean(armrDns.onAllTargets())) {
            return RuleFactory.generateRulesFromParameter(
                RuleType.NETWORK_DNS,
                "*",
                armrDns);
        }

        final String lookupTarget = armrDns.getLookupTarget().toString();

        // Any colon in the target is taken as an IPv6 address: "::1" is logged at LOW severity and
        // no rule is produced.
        if (lookupTarget.contains(":")) {
            SECURITY_LOGGER.logRuleLinkFailure(
                armrDns,
                "IPv6 addresses are not supported yet in ARMR dns rules",
                CefSeverity.LOW);
            return Collections.<Rule> emptyList();
        }

        return RuleFactory.generateRulesFromParameter(
            RuleType.NETWORK_DNS,
            lookupTarget,
            armrDns);
    }


    public static void transfer(
        final ArmrLibrary armrLibrary,
        final RuleSet[] ruleSets
    ) throws InvalidRuleException {
        final NativeRuleTree nativeRuleTree =
            (NativeRuleTree) getRuleSet(ruleSets, RuleType.FILE_NATIVE);
        List<Rule> translatedRules = translate(armrLibrary);
        nativeRuleTree.addAll(translatedRules);
    }


    private static List<Rule> translate(
        final ArmrLibrary armrLibrary
    ) throws InvalidRuleException {
        // Each entry of the library list becomes one parameter. An empty list still goes to
        // RuleFactory with no parameters.
        final List<String> allowedPaths = new ArrayList<>();

        final ArmrObjectIterator libraryListIterator =
            armrLibrary.getLibraryList().getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(libraryListIterator.hasNext())) {
            allowedPaths.add(libraryListIterator.next().toString());
        }

        return RuleFactory.generateRulesFromParameters(
            RuleType.FILE_NATIVE,
            allowedPaths,
            Action.fromArmrAction(armrLibrary.getAction()),
            armrLibrary);
    }


    public static void transfer(
        final ArmrProcess armrProcess,
        final RuleSet[] ruleSets
    ) throws InvalidRuleException {
        final RuleSet pathTraversalRuleSet =
            getRuleSet(ruleSets, RuleType.FILE_EXEC);
        List<Rule> translatedRules = translate(armrProcess);
        pathTraversalRuleSet.addAll(translatedRules);
    }


    private static List<Rule> translate(
        final ArmrProcess armrProcess
    ) throws InvalidRuleException {
        // Same scheme as the library translation, but over the process list and for FILE_EXEC.
        final List<String> allowedPaths = new ArrayList<>();

        final ArmrObjectIterator processListIterator =
            armrProcess.getProcessList().getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(processListIterator.hasNext())) {
            allowedPaths.add(processListIterator.next().toString());
        }

        return RuleFactory.generateRulesFromParameters(
                RuleType.FILE_EXEC,
                allowedPaths,
                Action.fromArmrAction(armrProcess.getAction()),
                armrProcess);
    }


    /**
     * @param armrDataInputsRule which support `source` and have to allow
     *   multiple source configuration
     */
    private static void appendRuleSourcesToLegacyParameter(
        final ArmrDataInputsRule armrDataInputsRule,
        final StringBuilder rule
    ) throws InvalidRuleException {
        ArmrObjectIterator objectIterator = armrDataInputsRule.getDataInputs().getObjectIterator();
        // The first source is prefixed with ";source=" and later ones with ",". For example, HTTP
        // then database inputs give ";source=httprequest,<database name>". With no data inputs,
        // nothing is appended.
        String separator = ";source=";
        while (ArmrPrimitives.toJavaBoolean(objectIterator.hasNext())) {
            final ArmrInput source = (ArmrInput) objectIterator.next();
            rule.append(separator).append(armrToLegacySourceMapping(source));
            separator = ",";
        }
    }


    /**
     * Must only be used to map source constants to legacy ones for parameter
     * format
     */
    private static String armrToLegacySourceMapping(
        final ArmrInput source
    ) throws InvalidRuleException {
        // Only the HTTP source is renamed; the database and deserialization sources keep their
        // ARMR name.
        if (ArmrHttpConstants.HTTP_KEY.equals(source.getName())) {
            return "httprequest";
        }

        if (ArmrHttpConstants.DATABASE_KEY.equals(source.getName())
            || ArmrHttpConstants.DESERIALIZATION_KEY.equals(source.getName())) {
            return source.getName().toString();
        }

        // This exception propagates through every transfer method, so one unsupported source
        // aborts the whole rule before anything is added.
        throw new InvalidRuleException(
            "invalid armr source: "
            + source
            + " specified for sql rule parameter");
    }


    public static void transfer(
        final ArmrMarshal armrMarshal,
        final RuleSet[] ruleSets
    ) throws InvalidRuleException {
        final RuleSet deserialHardenRuleSet =
            getRuleSet(ruleSets, RuleType.DESERIAL_HARDEN);
        List<Rule> translatedRules = translate(armrMarshal);
        deserialHardenRuleSet.addAll(translatedRules);
    }


    private static List<Rule> translate(
        final ArmrMarshal armrMarshal
    ) throws InvalidRuleException {
        // Each enabled protection adds one parameter: "system" for remote code execution and "dos"
        // for denial of service. With neither, the list stays empty.
        final List<String> onDeserializationAllowedAttributes = new ArrayList<>();

        if (armrMarshal.onRemoteCodeExecution() == ArmrBoolean.TRUE) {
            onDeserializationAllowedAttributes.add("system");
        }
        if (armrMarshal.onDenialOfService() == ArmrBoolean.TRUE) {
            onDeserializationAllowedAttributes.add("dos");
        }

        return RuleFactory.generateRulesFromParameters(
                RuleType.DESERIAL_HARDEN,
                onDeserializationAllowedAttributes,
                Action.fromArmrAction(armrMarshal.getAction()),
                armrMarshal);
    }


    public static void transferPathTraversal(
        final ArmrFileSystem armrFileSystem,
        final RuleSet[] ruleSets
    ) throws InvalidRuleException {
        final RuleSet pathTraversalRuleSet =
            getRuleSet(ruleSets, RuleType.PATH_TRAVERSAL);
        List<Rule> translatedRules = translatePathTraversal(armrFileSystem);
        pathTraversalRuleSet.addAll(translatedRules);
    }


    private static List<Rule> translatePathTraversal(
        final ArmrFileSystem armrFileSystem
    ) throws InvalidRuleException {
        final List<String> allowedPaths = new ArrayList<>();

        // The suffix is built once and shared. With both flags and an HTTP source, the parameters
        // are the absolute key and the relative key, each followed by ";source=httprequest".
        final StringBuilder suffix = new StringBuilder();
        // The sources are appended to each 'absolute' / 'relative' parameter
        appendRuleSourcesToLegacyParameter(armrFileSystem, suffix);

        if (armrFileSystem.onPathTraversalAbsolute() == ArmrBoolean.TRUE) {
            allowedPaths.add(ArmrFileSystemConstants.ABSOLUTE_KEY.toString() + suffix.toString());
        }

        if (armrFileSystem.onPathTraversalRelative() == ArmrBoolean.TRUE) {
            allowedPaths.add(ArmrFileSystemConstants.RELATIVE_KEY.toString() + suffix.toString());
        }

        return RuleFactory.generateRulesFromParameters(
                RuleType.PATH_TRAVERSAL,
                allowedPaths,
                Action.fromArmrAction(armrFileSystem.getAction()),
                armrFileSystem);
    }


    public static void transferSetHeaders(
        final ArmrHttp armrHttp,
        final RuleSet[] ruleSets
    ) throws InvalidRuleException {
        final RuleSet pathTraversalRuleSet =
            getRuleSet(ruleSets, RuleType.HEADER_SERVLET);
        List<Rule> translatedRules = translateSetHeaders(armrHttp);
        pathTraversalRuleSet.addAll(translatedRules);
    }


    private static List<Rule> translateSetHeaders(
        final ArmrHttp rule
    ) throws InvalidRuleException {
        final List<String> allowedParameters = new ArrayList<>();


        // The cast assumes the rule's action has a target and attribute. Any other action type
        // throws ClassCastException here.
        final ArmrActionWithAttribute action =
            (ArmrActionWithAttribute) rule.getAction();
        final ArmrActionTarget actionTarget = action.getTarget();
        final ArmrActionAttribute actionAttribute = action.getAttribute();

        if (ArmrActionTarget.HTTP_RESPONSE.equals(actionTarget)
            && ArmrActionAttribute.SET_HEADER.equals(actionAttribute))
        {
            // Each config entry becomes "name=value"; for example, a header X-Frame-Options with
            // value DENY gives "X-Frame-Options=DENY".
            final ArmrObjectIterator configMapIterator =
                action.getConfigMap().getObjectIterator();
            while (ArmrPrimitives.toJavaBoolean(configMapIterator.hasNext())) {
                final ArmrNamedValue map = (ArmrNamedValue) configMapIterator.next();
                final StringBuilder headerRule =
                    new StringBuilder(map.getName().toString());
                headerRule.append("=").append(map.getArmrObject().toString());
                allowedParameters.add(headerRule.toString());
            }
        }
        else {
            // Any target or attribute other than HTTP response plus set-header is reported through
            // the ARMR self-test, and no rule is produced.
            BuiltInSelfTest.ARMR.failIfEnabled(
                "Unable to translate ArmrHttp rule to SetHeaders which is not for HTTP response");
            return Collections.emptyList();
        }


        return RuleFactory.generateRulesFromParameters(
            RuleType.HEADER_SERVLET,
            allowedParameters,
            Action.fromArmrAction(rule.getAction()),
            rule);
    }


    public static void transferXss(
        final ArmrHttp armrHttp,
        final RuleSet[] ruleSets
    ) throws InvalidRuleException {
        final RuleSet pathTraversalRuleSet =
            getRuleSet(ruleSets, RuleType.XSS_HTML);
        List<Rule> translatedRules = translateXss(armrHttp);
        pathTraversalRuleSet.addAll(translatedRules);
    }


    /**
     * Adds one rule per URI, or a single wildcard rule when no URI is given,
     * followed by the whitelisting rules for the excluded parameters.
     */
    private static List<Rule> translateXss(
        final ArmrHttp armrHttp
    ) throws InvalidRuleException {
        final List<String> allowedParameters = new ArrayList<>();


        final ArmrList uriValues = armrHttp.getUriValues();
        // Without URIs, one wildcard parameter covers every URI.
        if (ArmrPrimitives.toJavaBoolean(uriValues.isEmpty())) {
            final StringBuilder ruleParameter =
                new StringBuilder(URIUtils.ARMR_WILDCARD);
            appendRuleSourcesToLegacyParameter(armrHttp, ruleParameter);
            appendXssOptionsToLegacyParameter(
                armrHttp.getXssConfiguration(),
                ruleParameter);
            allowedParameters.add(ruleParameter.toString());
        }
        else {
            final ArmrObjectIterator uriValuesIterator =
                uriValues.getObjectIterator();
            // Each URI gets its own copy of the sources and options. "/login" with an HTTP source
            // and strict policy becomes "/login;source=httprequest;safeinjectionenabled=false".
            while (ArmrPrimitives.toJavaBoolean(uriValuesIterator.hasNext())) {
                final StringBuilder ruleParameter =
                    new StringBuilder(uriValuesIterator.next().toString());
                appendRuleSourcesToLegacyParameter(armrHttp, ruleParameter);
                appendXssOptionsToLegacyParameter(
                    armrHttp.getXssConfiguration(),
                    ruleParameter);
                allowedParameters.add(ruleParameter.toString());
            }
        }


        final List<Rule> resultRules = RuleFactory.generateRulesFromParameters(
            RuleType.XSS_HTML,
            allowedParameters,
            Action.fromArmrAction(armrHttp.getAction()),
            armrHttp);
        // The rules for the rule's own action come first in the list, then the ALLOW exclusion
        // rules.
        resultRules.addAll(generateXssWhitelistingRules(armrHttp));
        return resultRules;
    }


    private static List<Rule> generateXssWhitelistingRules(
        final ArmrHttp armrHttp
    ) throws InvalidRuleException {
        // Only the first exclude entry in the XSS config map is used; the loop stops there. With
        // none, the list stays empty.
        ArmrList exclusionList = ArmrList.EMPTY;
        final ArmrObjectIterator configMap =
            armrHttp.getXssConfiguration().getConfigMap().getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(configMap.hasNext())) {
            final ArmrNamedValue next = (ArmrNamedValue) configMap.next();
            if (ArmrHttpConstants.EXCLUDE_KEY.equals(next.getName())) {
                exclusionList = (ArmrList) next.getArmrObject();
                break;
            }
        }

        if (ArmrPrimitives.toJavaBoolean(exclusionList.isEmpty())) {
            return Collections.emptyList();
        }

        final List<Rule> result =
            new ArrayList<>(ArmrPrimitives.toJavaInt(exclusionList.size()));

        final String[] exclusions =
            ArmrRuleReader.toStringArray(exclusionList);
        // Exclusions get the rule's sources but not the XSS options, and they are always created
        // with ALLOW, whatever the ARMR action.
        for (String exclusion : exclusions) {
            final StringBuilder parameter = new StringBuilder(exclusion);
            appendRuleSourcesToLegacyParameter(armrHttp, parameter);
            final List<Rule> rules = RuleFactory.generateRulesFromParameters(
                RuleType.XSS_HTML,
                Collections.singletonList(parameter.toString()),
                Action.ALLOW,
                armrHttp);
            result.addAll(rules);
        }

        // Logging is turned off on every exclusion rule, so allowed matches produce no CEF events.
        // The cast relies on RuleFactory returning XSSHTMLRule for XSS_HTML.
        for (Rule rule : result) {
            ((XSSHTMLRule) rule).shouldLog = false;
        }

        return result;
    }


    /**
     * A strict {@link ArmrHttpConstants#POLICY_KEY} disables safe injection
     * in the legacy parameter.
     */
    private static void appendXssOptionsToLegacyParameter(
        final ArmrXss xssConfiguration,
        final StringBuilder legacyParameter
    ) {
        for (final ArmrObjectIterator entries = xssConfiguration.getConfigMap().getObjectIterator()
                ; ArmrPrimitives.toJavaBoolean(entries.hasNext())
                ;)
        {
            final ArmrNamedValue next = (ArmrNamedValue) entries.next();
            // Only a policy entry equal to the strict key adds the option, and the break stops
            // after the first match, so it is appended at most once. Any other policy leaves the
            // parameter unchanged.
            if (ArmrHttpConstants.POLICY_KEY.equals(next.getName())
                &&
                ArmrHttpConstants.STRICT_KEY.equals(next.getArmrObject()))
            {
                legacyParameter
                    .append(';')
                    .append("safeinjectionenabled")
                    .append('=')
                    .append(false);
                break;
            }
        }
    }

    /**
     * Uses the same conditions that transfer(ArmrSocket) needs before it can succeed: an accept
     * operation on a server socket whose action targets the connection with SECURE or UPGRADE_TLS.
     * The full-stacktrace check is not applied here.
     */
    public static boolean isTcpToSslOrTlsUpgrade(final ArmrSocket armrSocket) {
        if (ArmrSocketConstants.ACCEPT_KEY.equals(armrSocket.getSocketOperation().getOperationName())
            &&
            ArmrPrimitives.toJavaBoolean(armrSocket.getSocketOperation().onServerSocket())
            &&
            armrSocket.getAction() instanceof ArmrActionWithAttribute)
        {
            final ArmrActionWithAttribute action =
                (ArmrActionWithAttribute) armrSocket.getAction();

            final ArmrActionTarget target = action.getTarget();
            if (ArmrActionTarget.CONNECTION.equals(target)) {

                final ArmrActionAttribute attribute = action.getAttribute();
                return ArmrActionAttribute.SECURE.equals(attribute)
                       ||
                       ArmrActionAttribute.UPGRADE_TLS.equals(attribute);
            }
        }

        return false;
    }

    /**
     * Only transfers TCP-to-SSL and TLS Upgrade rules.
     * @return true if rule is successfully transformed, false otherwise
     */
    public static boolean transfer(
        final ArmrSocket armrSocket,
        final RuleSet[] ruleSets
    ) throws InvalidRuleException {

        final ArmrConstant operation = armrSocket.getSocketOperation().getOperationName();
        List<Rule> translatedRules = Collections.emptyList();
        // Stays null unless a supported accept/connection/attribute combination is found; null
        // selects the generic "not supported" log below.
        RuleType onRuleType = null;

        if (ArmrSocketConstants.ACCEPT_KEY.equals(operation)
            &&
            ArmrPrimitives.toJavaBoolean(armrSocket.getSocketOperation().onServerSocket())
            &&
            armrSocket.getAction() instanceof ArmrActionWithAttribute)
        {
            final ArmrActionWithAttribute action =
                (ArmrActionWithAttribute) armrSocket.getAction();

            final ArmrActionTarget target = action.getTarget();
            if (ArmrActionTarget.CONNECTION.equals(target)) {

                final ArmrActionAttribute attribute = action.getAttribute();

                if (ArmrActionAttribute.SECURE.equals(attribute)) {
                    // Rules that ask for a full stacktrace are rejected with their own log entry
                    // and return false, skipping the generic failure log.
                    if (ArmrRuleReader.isStacktraceFull(armrSocket)) {
                        SECURITY_LOGGER.logRuleLinkFailureActionStacktraceNotAllowed(armrSocket);
                        return false;
                    }
                    onRuleType = RuleType.NETWORK_TCPTOSSL;
                    translatedRules = translateSocketConnection(
                        armrSocket,
                        RuleType.NETWORK_TCPTOSSL);
                }

                if (ArmrActionAttribute.UPGRADE_TLS.equals(attribute)) {
                    if (ArmrRuleReader.isStacktraceFull(armrSocket)) {
                        SECURITY_LOGGER.logRuleLinkFailureActionStacktraceNotAllowed(armrSocket);
                        return false;
                    }
                    onRuleType = RuleType.NETWORK_TLSUPGRADE;
                    translatedRules = translateSocketConnection(
                        armrSocket,
                        RuleType.NETWORK_TLSUPGRADE);
                }
            }
        }

        // A null type means no supported combination matched. A non-null type with an empty list
        // means translateSocketConnection already logged why, so the method only returns false.
        if (onRuleType == null) {
            SECURITY_LOGGER.logRuleLinkFailure(
                armrSocket,
                "socket rule configuration not supported",
                CefSeverity.LOW);
        }
        else if (!translatedRules.isEmpty()) {
            final RuleSet pathTraversalRuleSet = getRuleSet(ruleSets, onRuleType);
            pathTraversalRuleSet.addAll(translatedRules);
            return true; // rule link success
        }

        return false; // rule link failure
    }


    private static List<Rule> translateSocketConnection(
        final ArmrSocket armrSocket,
        final RuleType ruleType
    ) throws InvalidRuleException {

        final ArmrString targetIp =
            armrSocket.getSocketOperation().getTargetIpAddress(ArmrSocketType.SERVER);
        final int targetFromPort = ArmrPrimitives.toJavaInt(
            armrSocket.getSocketOperation().getTargetFromPort(ArmrSocketType.SERVER));
        final int targetToPort = ArmrPrimitives.toJavaInt(
            armrSocket.getSocketOperation().getTargetToPort(ArmrSocketType.SERVER));

        // Only the IPv4 wildcard address with from and to ports both 0 is accepted. For example,
        // from port 443 is logged and yields no rule.
        if (!ArmrSocketConstants.IPV4_WILDCARD.equals(targetIp)
            ||
            targetFromPort != 0
            ||
            targetToPort != 0)
        {
            SECURITY_LOGGER.logRuleLinkFailure(
                armrSocket,
                "TLS upgrade feature can only be enabled for all sockets",
                CefSeverity.LOW);
            return Collections.emptyList();
        }

        // Every accepted socket rule produces the same fixed parameter, so the address and ports
        // in the ARMR rule never reach the legacy rule.
        return RuleFactory.generateRulesFromParameter(
            ruleType,
            "server;sourceport=0",
            armrSocket
        );
    }
}
