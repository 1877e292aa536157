/*
 * Supplies an agent name read by reflection: the concrete reader loads a class by its fixed name,
 * calls that class's static no-argument method, and casts the result to String. Every exception
 * from loading, lookup, invocation or the cast turns into a null name, so callers must treat null
 * as "no name".
 */
package valvirel.core.logging;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import valvirel.core.utils.ReflectionUtils;

public abstract class AgentNameReader {
    public abstract String getName();

    public static AgentNameReader getInstance() {
        return new AgentNameReaderFromObnonexClass();
    }

    private static class AgentNameReaderFromObnonexClass extends AgentNameReader {
        private static final String AGENT_NAME_CLASS_NAME = "obnonex.AgentName";
        private static final String AGENT_NAME_METHOD_NAME = "getName";
        private static String NO_NAME = null;

        @Override
        public String getName() {
            try {
                return readAgentName();
            } catch (Exception e) {
                return NO_NAME;
            }
        }

        private static String readAgentName() throws ClassNotFoundException, NoSuchMethodException,
                IllegalAccessException, IllegalArgumentException, InvocationTargetException {
            // A null class loader makes the lookup go through the bootstrap loader, and false
            // means the class is loaded without running its static initialization.
            Class<?> agentNameClass = Class.forName(AGENT_NAME_CLASS_NAME, false, null);
            Method method = ReflectionUtils.getDeclaredMethodUnsafe(agentNameClass, AGENT_NAME_METHOD_NAME,
                    ReflectionUtils.NO_ARGUMENT_TYPES);

            return (String) method.invoke(null, ReflectionUtils.EMPTY_ARGS);
        }
    }
}
