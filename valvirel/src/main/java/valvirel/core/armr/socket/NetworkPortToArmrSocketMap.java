/*
 * Holds, for one address or host name, the rule for each port from 0 to 65535 plus a wildcard
 * rule, merging rules that overlap.
 */
package valvirel.core.armr.socket;

import renlera.api.socket.ArmrSocket;

import static valvirel.core.armr.ArmrRuleReader.getArmrActionType;
import static valvirel.core.armr.ArmrRuleReader.isAllowed;

class NetworkPortToArmrSocketMap {
    private static final int MAX_PORT = 65535;

    static NetworkPortToArmrSocketMap fillNetworkPortMap(int fromPort, int toPort, ArmrSocket rule) {
        final NetworkPortToArmrSocketMap rules = new NetworkPortToArmrSocketMap();
        rules.put(fromPort, toPort, rule);
        return rules;
    }

    private NetworkPortToArmrSocketMap() {
    }

    private ArmrSocket wildcardRule;
    /**
     * Allocated with 65536 slots on the first non-wildcard put; until then get returns only the
     * wildcard.
     */
    private ArmrSocket[] values;

    void put(int port, ArmrSocket rule) {
        values[port] = rule;
    }

    ArmrSocket get(int port) {
        if (values != null) {
            ArmrSocket rule = values[port];
            if (rule != null) return rule;
        }
        return wildcardRule;
    }

    /**
     * fromPort 0 sets the wildcard whatever toPort is. Otherwise each port from fromPort to toPort
     * is merged, so an empty range stores nothing but still allocates the array.
     */
    void put(int fromPort, int toPort, ArmrSocket rule) {
        if (fromPort == 0) {
            // wildcard
            wildcardRule = chooseAllowOrMostRestrictive(wildcardRule, rule);
        } else {
            if (values == null) values = new ArmrSocket[MAX_PORT + 1];

            for (int port = fromPort; port <= toPort; port ++) {
                put(port, chooseAllowOrMostRestrictive(get(port), rule));
            }
        }
    }

    /**
     * A null rule loses, an allowed rule wins with rule1 checked first, and otherwise the lower
     * action ordinal wins.
     */
    static ArmrSocket chooseAllowOrMostRestrictive(ArmrSocket rule1, ArmrSocket rule2) {
        if (rule1 == null) return rule2;
        if (rule2 == null) return rule1;

        if (isAllowed(rule1)) return rule1;
        if (isAllowed(rule2)) return rule2;

        return chooseMostRestrictive(rule1, rule2);
    }

    private static ArmrSocket chooseMostRestrictive(ArmrSocket rule1, ArmrSocket rule2) {
        // On equal ordinals rule1 is kept.
        return getArmrActionType(rule1).ordinal() - getArmrActionType(rule2).ordinal() <= 0 ? rule1 : rule2;
    }
}
