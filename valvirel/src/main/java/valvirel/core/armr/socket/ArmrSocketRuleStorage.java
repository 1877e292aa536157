/*
 * Stores socket rules and answers which rule governs an accept, bind, connect or server bind on a
 * given IPv4 address and port. Each SocketRuleType has its own IpAddressLookupTable, and accept
 * and connect also have an FqdnLookupTable. Every table entry is a NetworkPortToArmrSocketMap
 * holding per-port rules plus a wildcard. addRule splits a configured rule into one or two types
 * and stores it under each. getRule tries the exact IP, then the host name, then the ANY_IP4
 * entry. Rules accepted through addRule are also kept in rulesInStorage, which drives isEmpty,
 * commit, clear, equals and hashCode; the internal allow rules made in the constructor go only
 * into the tables.
 */
package valvirel.core.armr.socket;

import renlera.api.ArmrConstant;
import renlera.api.constants.ArmrSocketConstants;
import renlera.api.core.ArmrRuleType;
import renlera.api.socket.ArmrAddress;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketOperation;
import renlera.api.socket.ArmrSocketType;

import java.net.UnknownHostException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.cache.FqdnLookupTable;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.jaf.Action;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;

import static renlera.java.ArmrPrimitives.toJavaBoolean;
import static renlera.java.ArmrPrimitives.toJavaInt;
import static valvirel.core.armr.ArmrRuleReader.shouldLog;
import static valvirel.core.armr.socket.SocketRuleType.SOCKET_ACCEPT;
import static valvirel.core.armr.socket.SocketRuleType.SOCKET_BIND;
import static valvirel.core.armr.socket.SocketRuleType.SOCKET_CONNECT;
import static valvirel.core.armr.socket.SocketRuleType.SOCKET_SERVERBIND;
import static valvirel.core.config.BuiltInSelfTest.ARMR;
import static valvirel.core.config.ControllerModeChecker.isPortal;
import static valvirel.core.jaf.BaseRule.getCefLogMessage;
import static valvirel.core.logging.CefEventLimits.isAboveLimit;
import static valvirel.core.utils.NetworkUtils.hostPortToString;
import static valvirel.core.utils.NetworkUtils.ip4AddressToString;
import static valvirel.core.utils.NetworkUtils.parseIP4Address;
import static valvirel.core.utils.NetworkUtils.resolveIpAddressFromHost;
import static valvirel.core.utils.NetworkUtils.resolveIpToHostname;

/**
 * Non-thread safe.
 */
public class ArmrSocketRuleStorage extends ArmrBoundedRuleStorage<ArmrSocket> {
    /**
     * Loopback address used for the internal allow rules when a relay flag is set.
     */
    private static final byte[] LOCALHOST_IP = {127, 0, 0, 1};

    /**
     * Rules accepted by addRule; a rule linked under two types appears once. Internal rules are
     * never added here, so they take no part in isEmpty, commit, clear or equality.
     */
    private final Set<ArmrSocket> rulesInStorage = new HashSet<>();

    /**
     * One IP table per SocketRuleType, chosen through ipRules.
     */
    private final IpAddressLookupTable<NetworkPortToArmrSocketMap> acceptIpRules = new IpAddressLookupTable<>();
    private final IpAddressLookupTable<NetworkPortToArmrSocketMap> bindIpRules = new IpAddressLookupTable<>();
    private final IpAddressLookupTable<NetworkPortToArmrSocketMap> connectIpRules = new IpAddressLookupTable<>();
    private final IpAddressLookupTable<NetworkPortToArmrSocketMap> serverBindIpRules = new IpAddressLookupTable<>();

    /**
     * Host name tables exist only for the types whose isFqdnConfigurationSupported returns true.
     */
    private final FqdnLookupTable<NetworkPortToArmrSocketMap> acceptFqdnRules = new FqdnLookupTable<>();
    private final FqdnLookupTable<NetworkPortToArmrSocketMap> connectFqdnRules = new FqdnLookupTable<>();

    /**
     * Internal allow rules are stored here, before any configured rule, so a configured rule later
     * stored on the same address and port is merged with them by NetworkPortToArmrSocketMap.put.
     */
    public ArmrSocketRuleStorage(ArmrLogger logger) {
        super(logger);
        createInternalRules();
    }

    /**
     * All four current enum values return, so the throw is reached only for a value this switch
     * does not list.
     */
    private IpAddressLookupTable<NetworkPortToArmrSocketMap> ipRules(SocketRuleType socketRuleType) {
        switch (socketRuleType) {
            case SOCKET_ACCEPT:
                return acceptIpRules;
            case SOCKET_BIND:
                return bindIpRules;
            case SOCKET_CONNECT:
                return connectIpRules;
            case SOCKET_SERVERBIND:
                return serverBindIpRules;
        }
        throw new IllegalArgumentException("unsupported socket rule type " + socketRuleType);
    }

    /**
     * Only accept and connect have host name tables; bind and server bind throw here, which is why
     * callers check isFqdnConfigurationSupported first.
     */
    private FqdnLookupTable<NetworkPortToArmrSocketMap> fqdnRules(SocketRuleType socketRuleType) {
        switch (socketRuleType) {
            case SOCKET_ACCEPT:
                return acceptFqdnRules;
            case SOCKET_CONNECT:
                return connectFqdnRules;
        }
        throw new IllegalArgumentException("unsupported socket rule type " + socketRuleType);
    }

    /**
     * Returns the rule for an operation on ip4Address and port, or null when nothing matches.
     * Precedence is a rule on the exact address, then a rule on the host name, then a rule on the
     * ANY_IP4 entry; within each entry an exact port beats that entry's wildcard.
     */
    public ArmrSocket getRule(SocketRuleType socketRuleType, String hostName, byte[] ip4Address, int remotePort) {
        // Only 4-byte addresses are looked up, which also keeps the IpAddressLookupTable
        // comparator from reading past a shorter array.
        if (ip4Address.length != 4) {
            BuiltInSelfTest.NET.failIfEnabled("Socket rules only supports IP4 addresses");
            return null;
        }
        // Negative ports become 0, and slot 0 of a port map is never filled by a range, so e.g.
        // remotePort -1 becomes 0 and can only match a wildcard rule.
        remotePort = Math.max(remotePort, 0);
        final IpAddressLookupTable<NetworkPortToArmrSocketMap> ipRules = ipRules(socketRuleType);
        ArmrSocket rule = retrieve(ipRules, ip4Address, remotePort);
        if (rule != null) { return rule; }
        if (socketRuleType.isFqdnConfigurationSupported()) {
            final FqdnLookupTable<NetworkPortToArmrSocketMap> fqdnRules = fqdnRules(socketRuleType);
            // Checking for an empty table first avoids a reverse lookup of the address when there
            // are no host name rules.
            if (!fqdnRules.isEmpty()) {
                // A caller-supplied host name is used as given; otherwise the name comes from
                // resolving the address, and a null result skips the host name step.
                String fqdn = hostName==null? resolveIpToHostname(ip4Address) : hostName;
                if (fqdn != null) {
                    rule = retrieveFqdn(fqdnRules, fqdn, remotePort);
                    if (rule != null) { return rule; }
                }
            }
        }
        // Fallback for rules stored against ANY_IP4 rather than a specific address.
        return retrieve(ipRules, SocketConstants.ANY_IP4, remotePort);
    }

    /**
     * Links one configured rule. A bind rule may be stored twice: as SOCKET_BIND when it applies
     * to client sockets and as SOCKET_SERVERBIND when it applies to server sockets. Accept and
     * connect map to one type each. Returns false and logs when the operation is unknown, a bind
     * applies to neither side, the IP does not parse, or a host name is given for a type without
     * host name tables.
     */
    @Override
    public boolean addRule(ArmrSocket socketRule) {
        final ArmrConstant socketOperation = socketRule.getSocketOperation().getOperationName();
        final EnumSet<SocketRuleType> types = EnumSet.noneOf(SocketRuleType.class);
        if (ArmrSocketConstants.ACCEPT_KEY.equals(socketOperation)) {
            types.add(SOCKET_ACCEPT);
        } else if (ArmrSocketConstants.BIND_KEY.equals(socketOperation)) {
            if (toJavaBoolean(socketRule.getSocketOperation().onClientSocket())) types.add(SOCKET_BIND);
            if (toJavaBoolean(socketRule.getSocketOperation().onServerSocket())) types.add(SOCKET_SERVERBIND);
        } else if (ArmrSocketConstants.CONNECT_KEY.equals(socketOperation)) {
            types.add(SOCKET_CONNECT);
        }
        // Empty here means an unknown operation name, or a bind whose client and server flags are
        // both false.
        if (types.isEmpty()) {
            logger.logRuleLinkFailure(socketRule, "socket rule configuration not supported", CefSeverity.LOW);
            return false;
        }

        for (SocketRuleType socketRuleType : types) {
            // Address and ports are read per socket side, so a bind rule can target different
            // addresses in its client and server forms.
            final ArmrSocketType socketType = socketRuleType.getArmrSocketType();
            final ArmrSocketOperation socketRuleOperation = socketRule.getSocketOperation();
            final ArmrAddress targetAddress = socketRuleOperation.getTargetAddress(socketType);
            final int fromPort = toJavaInt(socketRuleOperation.getTargetFromPort(socketType));
            final int toPort = toJavaInt(socketRuleOperation.getTargetToPort(socketType));

            // An IP address is used whenever present, even if the address also reports a host
            // name.
            if (toJavaBoolean(targetAddress.hasIpAddress())) {
                byte[] ip4Address = parseIP4Address(targetAddress.getIpAddress().toString());
                if (ip4Address == null) {
                    logInvalidIPAddress(socketRule);
                    return false;
                }
                store(ipRules(socketRuleType), ip4Address, fromPort, toPort, socketRule);
            } else if (toJavaBoolean(targetAddress.hasHostname())) {
                if (socketRuleType.isFqdnConfigurationSupported()) {
                    final String hostname = targetAddress.getHostname().toString();
                    storeFqdn(fqdnRules(socketRuleType), hostname, fromPort, toPort, socketRule);
                } else {
                    logger.logRuleLinkFailure(socketRule, "FQDN is not supported in the socket " + socketRuleType.getOperationName() + " rule configuration", CefSeverity.LOW);
                    return false;
                }
            } else {
                ARMR.failIfEnabled("ARMR Socket provided ArmrAddress with neither IP nor the hostname.");
                return false;
            }
        }
        // Reached only after every type has been stored, so rulesInStorage holds only rules
        // accepted in full.
        rulesInStorage.add(socketRule);
        return true;
    }

    private void logInvalidIPAddress(ArmrSocket socketRule) {
        logger.logRuleLinkFailure(socketRule, "invalid IP4 address", CefSeverity.LOW);
    }

    /**
     * The first rule for an address creates its port map. Later rules for that address are merged
     * port by port, so two rules on the same address and port resolve to one through
     * chooseAllowOrMostRestrictive.
     */
    private static void store(IpAddressLookupTable<NetworkPortToArmrSocketMap> ipRules, byte[] ip4Address, int fromPort, int toPort, ArmrSocket rule) {
        final NetworkPortToArmrSocketMap portToRuleMap = ipRules.get(ip4Address);
        if (portToRuleMap == null) {
            ipRules.put(ip4Address, NetworkPortToArmrSocketMap.fillNetworkPortMap(fromPort, toPort, rule));
        } else {
            portToRuleMap.put(fromPort, toPort, rule);
        }
    }

    /**
     * Same as store, but keyed by host name.
     */
    private static void storeFqdn(FqdnLookupTable<NetworkPortToArmrSocketMap> fqdnRules, String fqdn, int fromPort, int toPort, ArmrSocket rule) {
        final NetworkPortToArmrSocketMap portToRuleMap = fqdnRules.get(fqdn);
        if (portToRuleMap == null) {
            fqdnRules.put(fqdn, NetworkPortToArmrSocketMap.fillNetworkPortMap(fromPort, toPort, rule));
        } else {
            portToRuleMap.put(fromPort, toPort, rule);
        }
    }

    /**
     * Null when the address has no entry; otherwise the port's rule or the entry's wildcard rule,
     * which may itself be null.
     */
    private static ArmrSocket retrieve(IpAddressLookupTable<NetworkPortToArmrSocketMap> ipRules, byte[] ip4Address, int port) {
        final NetworkPortToArmrSocketMap portToRuleMap = ipRules.get(ip4Address);
        if (portToRuleMap == null) return null;
        return portToRuleMap.get(port);
    }

    private static ArmrSocket retrieveFqdn(FqdnLookupTable<NetworkPortToArmrSocketMap> fqdnRules, String fqdn, int port) {
        final NetworkPortToArmrSocketMap portToRuleMap = fqdnRules.get(fqdn);
        if (portToRuleMap == null) return null;
        return portToRuleMap.get(port);
    }

    /**
     * Reflects configured rules only, so it still returns true when only internal rules are
     * stored.
     */
    @Override
    public boolean isEmpty() {
        return rulesInStorage.isEmpty();
    }

    @Override
    public ArmrRuleType getRuleType() {
        return ArmrRuleType.SOCKET;
    }

    /**
     * Logs a link for each configured rule and always reports success.
     */
    @Override
    public boolean commit() {
        for (ArmrSocket rule : rulesInStorage) logger.logRuleLink(rule);
        return true;
    }

    /**
     * For each configured rule, clears its event limit state and then logs an unlink followed by
     * an unload.
     */
    @Override
    public void clear() {
        for (ArmrSocket rule : rulesInStorage) {
            CefEventLimits.clear(rule);
            logger.logRuleUnlink(rule);
            logger.logRuleUnload(rule);
        }
    }

    public void logEvent(ArmrSocket rule, SocketRuleType socketRuleType, String fqdn, byte[] ip4Address, int port) {
        if (!shouldLog(rule)) return;

        final String ipStr = ip4AddressToString(ip4Address);
        final String sourceStr = hostPortToString(fqdn == null ? ipStr : fqdn + '/' + ipStr, port);
        final CefEvent event = buildRuleExecutionEvent(rule, sourceStr);
        socketRuleType.writeSpecializedExtensions(event, ipStr, port);
        event.commit();
    }

    /**
     * The message is built from the rule's action and the source text, and the isAboveLimit result
     * for the rule is passed to the logger with it.
     */
    private CefEvent buildRuleExecutionEvent(ArmrSocket rule, String sourceStr) {
        final Action action = Action.fromArmrAction(rule.getAction());
        return logger.buildRuleExecutionEvent(rule, getCefLogMessage(action, sourceStr), isAboveLimit(rule));
    }

    // --------------------------------------------------------------------------------------------
    // internal rules

    private void createInternalRules() {
        // Nothing is added unless the user set oceanic.ControllerHost.
        if (!Flag.isSpecifiedByUser("oceanic.ControllerHost")) return;
        // The first allowance is added only outside portal mode; the controller allowance below is
        // added in both modes.
        if (!isPortal()) {
            // With the relay flag set, the allowance is for loopback on the relay port; otherwise
            // it is for the configured host and port.
            if (Flag.getBoolean("oceanic.ElasticsearchRelay")) {
                makeInternalAllowRules(LOCALHOST_IP, Flag.getInteger("oceanic.ElasticsearchRelayPort"));
            } else {
                final String flagName = "oceanic.ElasticsearchHost";
                final String esHostStr = Flag.getValue(flagName);
                try {
                    // getIntOrZero gives 0 for an unset port, and port 0 is stored as the
                    // wildcard, so the host is then allowed on every port.
                    makeInternalAllowRules(esHostStr, Flag.getIntOrZero("oceanic.ElasticsearchPort"));
                } catch (UnknownHostException e) {
                    logInvalidMcConfigurationHost(flagName, esHostStr);
                }
            }
        }
        // Same choice as above, for the controller: loopback on the relay port, or the configured
        // host on its port.
        if (Flag.getBoolean("oceanic.ControllerRelay")) {
            makeInternalAllowRules(LOCALHOST_IP, Flag.getInteger("oceanic.ControllerRelayPort"));
        } else {
            final String flagName = "oceanic.ControllerHost";
            final String relayHostStr = Flag.getValue(flagName);
            try {
                makeInternalAllowRules(relayHostStr, Flag.getIntOrZero("oceanic.ControllerPort"));
            } catch (UnknownHostException e) {
                logInvalidMcConfigurationHost(flagName, relayHostStr);
            }
        }
    }

    private void logInvalidMcConfigurationHost(String flagName, String hostStr) {
        logger.logEngineEvent(CefEventType.RELOAD_RULES, CefSeverity.LOW, "Invalid host format: " + flagName + '=' + hostStr);
    }

    /**
     * Resolves the host to an IP first; if resolution fails, the UnknownHostException reaches the
     * caller, which logs it.
     */
    private void makeInternalAllowRules(String host, int port) throws UnknownHostException {
        makeInternalAllowRules(resolveIpAddressFromHost(host), port);
    }

    /**
     * Each allowance covers outgoing connects and client binds on that address and port; accept
     * and server bind are not covered.
     */
    private void makeInternalAllowRules(byte[] ip, int port) {
        makeInternalAllowRule(SocketRuleType.SOCKET_CONNECT, ip, port);
        makeInternalAllowRule(SocketRuleType.SOCKET_BIND, ip, port);
    }

    /**
     * Stored as a one-port range, so port 0 lands in the wildcard slot.
     */
    private void makeInternalAllowRule(SocketRuleType socketRuleType, byte[] ip, int port) {
        store(ipRules(socketRuleType), ip, port, port, InternalArmrSocketRulesFactory.createInternalRule(socketRuleType, ip, port));
    }
    
    /**
     * Equality uses configured rules only; internal rules and the lookup tables take no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ArmrSocketRuleStorage)) return false;
        ArmrSocketRuleStorage that = (ArmrSocketRuleStorage)o;
        return rulesInStorage.equals(that.rulesInStorage);
    }
    
    @Override
    public int hashCode() {
        return rulesInStorage.hashCode();
    }
}
