package obnonex;

import obnonex.controller.AgentNamer;

/**
 * Trivial wrapper for instance name used in communication
 * with controller. Allows other parts of the code to get the
 * name without exposing other methods of the {@link
 * AgentNamer}
 *
 */
public abstract class AgentName {

    /**
     * Initialised once when the class loads; setName replaces it for every later caller of
     * getName.
     */
    private static String name = AgentNamer.makeAgentName();

    public static void setName (String n){
        name = n;
    }

    public static String getName() {
        return name;
    }
}
