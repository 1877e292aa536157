package obnonex.controller.messages;

/**
 * Container context that AIM is running in.
 */
@Deprecated
public class ContainerFingerprint {

    /**
     * Read once when the object is built; null when the system property is not set.
     */
    private final String agentName = System.getProperty("oceanic.agent.name");

    public String getAgentName() {
        return agentName;
    }
}
