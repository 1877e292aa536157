package valvirel.core.utils;

/**
 * Thrown by the private constructor of a class that must never be instantiated.
 */
public class AgentInstantiationError extends Error {

    private static final long serialVersionUID = 1L;

    /**
     * An Error rather than an Exception, so catch blocks for Exception do not swallow it.
     */
    public AgentInstantiationError(String message) {
        super(message);
    }
}
