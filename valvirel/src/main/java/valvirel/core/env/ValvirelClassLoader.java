package valvirel.core.env;

/**
 * Marker for the class loaders the agent creates for itself. Classes they define count as agent
 * classes, and they are never taken as application loaders.
 */
public interface ValvirelClassLoader {
}
