/*
 * Forwards console messages at severe, warning, info and config level to an agent logger class
 * that is loaded through the system class loader, whose singleton instance is fetched once in the
 * static initializer. The Method for each level is looked up on first use and cached in a static
 * field. Lookup and invocation failures are passed to VMLog.__assert and rethrown as
 * InternalError. Option tables are built between startOptionTableInfo and endOptionTableInfo,
 * which buffer formatted lines sorted by flag name and emit them as info messages; any other
 * logging while a table is open throws IllegalStateException.
 */
package valvirel.core.config;

import drlvm.unsafe.Inaccessible;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Formatter;
import java.util.TreeMap;

/**
 * A simple logging utility that forwards messages to the agent logging subsystem.
 * <p>
 * The agent logger is looked up and invoked by reflection.
 */
@Inaccessible
public final class ConsoleLogger
{
    /**
     * Fields are the type right-aligned in 9 characters, the name left-aligned in 41, "= value"
     * left-aligned in 17, then "{label}" and a line separator.
     */
    private static final String OPTION_TABLE_FORMAT_STRING = "%9s %-41s %-17s %s %n";
    private static final String AGENT_LOGGER_CLASS_NAME = "obnonex.safezone.Logger";
    private static final String SEVERE_METHOD_NAME = "severe";
    private static final String WARNING_METHOD_NAME = "warning";
    private static final String INFO_METHOD_NAME = "info";
    private static final String CONFIG_METHOD_NAME = "config";

    // Used as a handle for reflective calls to the agent logging subsystem.
    private static final Class AGENT_LOGGER_CLASS;
    private static final Object AGENT_LOGGER_INSTANCE;

    // Retrieved lazily - needs the single method arg for signature matching.
    private static Method severeThrowableMethod;
    private static Method severeStringMethod;
    private static Method warningMethod;
    private static Method infoMethod;
    private static Method configMethod;

    private static volatile TreeMap<String, String> optionTableBuffer;

    static {
        try {
            // Passing false loads the class without initializing it here; the getInstance call
            // below triggers its initialization.
            AGENT_LOGGER_CLASS = Class.forName(AGENT_LOGGER_CLASS_NAME, false, ClassLoader.getSystemClassLoader());
            // getInstance is static, so it is invoked with a null receiver; the returned object is
            // the receiver for every later reflective call.
            AGENT_LOGGER_INSTANCE = AGENT_LOGGER_CLASS.getDeclaredMethod("getInstance").invoke(null);
        } catch (Throwable t) {
            VMLog.__assert(false, t);
            // Because the static initializer throws, ConsoleLogger cannot be initialized and none
            // of its methods can be used.
            throw new InternalError("Agent initialization error");
        }
    }


    private static Method getAgentMethod(String name, Class paramType) {
        try {
            // Matching on the exact parameter type keeps severe(Throwable) and severe(String) as
            // separate Methods; setAccessible permits non-public targets.
            Method result = AGENT_LOGGER_CLASS.getDeclaredMethod(name, paramType);
            result.setAccessible(true);

            return result;
        } catch (Throwable t) {
            VMLog.__assert(false, t);
            throw new InternalError("Agent initialization error");
        }
    }

    private static void invokeAgentMethod(Method agentMethod, Object arg) {
        // Ensure that the option table buffer has been flushed to the agent
        if (optionTableBuffer != null) {
            // Rejects direct logging while a table is open, so messages never interleave with
            // buffered table lines.
            throw new IllegalStateException();
        }

        try {
            // Exceptions thrown by the logger arrive wrapped in InvocationTargetException and are
            // converted to InternalError like any other failure.
            agentMethod.invoke(AGENT_LOGGER_INSTANCE, arg);
        } catch (Throwable t) {
            VMLog.__assert(false, t);
            throw new InternalError("Agent access error");
        }
    }

    public static synchronized void startOptionTableInfo(String reference) {
        if (optionTableBuffer != null) {
            throw new IllegalStateException();
        }

        // The header is logged before the buffer exists, because invokeAgentMethod would throw
        // otherwise; with reference "Flags" it reads "[AAMS AgentFlags]".
        info("[AAMS Agent" + reference + "]");
        optionTableBuffer = new TreeMap<String, String>();
    }

    public static synchronized void addOptionTableInfo(FlagValueType flagType,
                                                       String name,
                                                       String value,
                                                       String label) {
        if (optionTableBuffer == null) {
            throw new IllegalStateException();
        }

        // Produce a line and key the TreeMap by name.
        Formatter formatter = new Formatter();
        formatter.format(OPTION_TABLE_FORMAT_STRING, flagType.toString(),
                         name, "= " + value, "{" + label + "}");
        String entry = formatter.toString();
        // Keyed by name, so a repeated name replaces its earlier line and output is ordered
        // alphabetically by name.
        optionTableBuffer.put(name, entry);
    }

    public static synchronized void endOptionTableInfo() {
        if (optionTableBuffer == null) {
            throw new IllegalStateException();
        }

        TreeMap<String, String> current = optionTableBuffer;
        // Must be cleared before the loop below, since every info call throws while the buffer is
        // non-null.
        optionTableBuffer = null; // ensure that it is reinitialized for next call

        for (String line : (Collection<String>) current.values()) {
            info(line);
        }
    }

    public static void severe(Throwable t) {
        // This lazy lookup is unsynchronized, so concurrent first calls may each perform the
        // lookup and store their own Method.
        if (severeThrowableMethod == null) {
            severeThrowableMethod = getAgentMethod(SEVERE_METHOD_NAME, Throwable.class);
        }

        invokeAgentMethod(severeThrowableMethod, t);
    }

    public static void severe(String message) {
        if (severeStringMethod == null) {
            severeStringMethod = getAgentMethod(SEVERE_METHOD_NAME, String.class);
        }

        invokeAgentMethod(severeStringMethod, message);
    }

    public static void warning(String message) {
        if (warningMethod == null) {
            warningMethod = getAgentMethod(WARNING_METHOD_NAME, String.class);
        }

        invokeAgentMethod(warningMethod, message);
    }

    // Helper method which removes the prefix from the component,
    // using "unknown" if it is null or empty.
    public static void warning(String component, String message) {
        // A null or empty component is logged as "unknown".
        component = removeObnonexPrefixIfExists(component);
        warning("(" + component + ") " + message);
    }

    public static void info(String message) {
        if (infoMethod == null) {
            infoMethod = getAgentMethod(INFO_METHOD_NAME, String.class);
        }

        invokeAgentMethod(infoMethod, message);
    }

    public static void config(String message) {
        if (configMethod == null) {
            configMethod = getAgentMethod(CONFIG_METHOD_NAME, String.class);
        }

        invokeAgentMethod(configMethod, message);
    }

    public static void debug(String component, String message) {
        component = removeObnonexPrefixIfExists(component);
        // Debug output is sent at info level, marked only by its prefix.
        info("AAMS Agent debug (" + component + "): " + message);
    }

    private static String removeObnonexPrefixIfExists(String argument) {
        return (argument == null || argument.length() == 0)
                ? "unknown"
                : Flag.removeObnonexPrefix(argument);
    }
}
