package obnonex.controller;

import obnonex.safezone.VMManagementHelper;
import obnonex.utils.Flag;
import obnonex.utils.StringUtils;
import obnonex.utils.UserOptions;

/**
 * Works out the instance name reported to the controller from the agent properties.
 */
public final class AgentNamer {

    /**
     * Prefix of generated names when none is configured.
     */
    private static final String DEFAULT_AUTONAME_PREFIX = "jvc";

    private AgentNamer() {
    }

    /**
     * The first name set of <code>oceanic.agent.name</code>, <code>oceanic.jvm.name</code> and
     * <code>oceanic.jvc.name</code>; otherwise, when <code>oceanic.jvm.autoname</code> or
     * <code>oceanic.jvc.autoname</code> is true, a name made of <code>oceanic.jvc.autoname.prefix</code>
     * (default "jvc") and the process id, for example "jvc-4242".
     *
     * @return the name, or <code>null</code> when none is configured
     */
    @SuppressWarnings("deprecation")
    public static String makeAgentName() {
        // The array order is the precedence: agent name over JVM name over JVC name. A blank value
        // counts as unset.
        for (final String key : new String[]{UserOptions.AGENT_NAME, UserOptions.JVM_NAME, UserOptions.JVC_NAME}) {
            final String name = Flag.getValue(key);
            if (!StringUtils.isBlank(name)) {
                return name;
            }
        }
        if (Flag.getBoolean(UserOptions.AUTO_GENERATE_NAME) || Flag.getBoolean(UserOptions.JVC_AUTONAME)) {
            final String prefix = Flag.getValue(UserOptions.JVC_AUTONAME_PREFIX);
            // A blank prefix also counts as unset. The process id keeps the names of processes
            // running at the same time on one host apart.
            return (StringUtils.isBlank(prefix) ? DEFAULT_AUTONAME_PREFIX : prefix) + '-' + VMManagementHelper.getPID();
        }
        // This is reached only when no name key is set and neither autoname flag is true.
        return null;
    }
}
