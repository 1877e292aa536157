package valvirel.core.config;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.utils.ReflectionUtils;
import valvirel.core.utils.StringUtils;

/**
 * A utility class to simplify the checking and accessing the values of Oceanic flags.
 * The flags are declared as {@link FlagInfo} annotated constants in the following classes:
 * <ul>
 *     <li>{@link UserOptions}: Flags used to control the behaviour of the release Guest</li>
 *     <li>{@link DebugOptions}: Flags that are only intended for debugging Oceanic itself</li>
 * </ul>
 * Flags with the "oceanic." prefix are read from the system properties, falling back to the
 * default value set in the corresponding FlagInfo annotation. Other flags are read from the
 * system properties only.
 */
public class Flag {
    static final String NULL_VALUE                   = "null";
    /**
     * Only names beginning with this prefix get annotation defaults and appear in validity checks.
     * Other names read plain system properties.
     */
    private static final String OBNONEX_PREFIX          = "oceanic.";

    private static final String[] EMPTY_STRING_ARRAY = new String[] {};

    private static final Map<String, FlagInfo> USER_OPTIONS_VALID_FLAGS;
    private static final Map<String, FlagInfo> ALL_VALID_FLAGS;

    static {
        // Maps each constant's value, the property name, to its annotation. Only constant fields
        // of UserOptions and DebugOptions take part.
        USER_OPTIONS_VALID_FLAGS = Collections.unmodifiableMap(ReflectionUtils.getAnnotatedConstantFields(FlagInfo.class, UserOptions.class));
        // DebugOptions entries are added last, so they override a UserOptions entry with the same
        // property name.
        ALL_VALID_FLAGS = Collections.unmodifiableMap(new HashMap<String, FlagInfo>(){{
            putAll(USER_OPTIONS_VALID_FLAGS);
            putAll(ReflectionUtils.getAnnotatedConstantFields(FlagInfo.class, DebugOptions.class));
        }});
    }

    private static Map<String, Deprecated> getDeprecatedOptions(Class cls) {
        return ReflectionUtils.getAnnotatedConstantFields(Deprecated.class, cls);
    }

    /**
     * @return the {@code String} value of the provided {@code name},
     *         or {@code null} if it is not defined
     */
    public static String getValue(String name) {
        return getValue(name, null);
    }

    /**
     * Return the string for this option, converted to lowercase
     * @param optionName
     * @return string in lowercase or {@code null} if the option has not been defined
     */
    public static String getValueLowerCase(String optionName) {
        String retString = getValue(optionName);
        if (retString != null) {
            retString = retString.toLowerCase();
        }
        return retString;
    }

    /**
     * A prefixed flag takes its default from its annotation. Passing a caller default for one
     * throws, so the two sources never conflict.
     */
    static String getValue(String name, String defaultValue) {
        if (isValidObnonexPrefix(name)) {
            if (defaultValue != null) {
                throw new IllegalStateException("no default values allowed for" +
                        "AAMS Agent flags");
            }
            return getObnonexFlagValue(name);
        } else {
            final String property = System.getProperty(name);
            return null != property ? property : defaultValue;
        }
    }

    /**
     * @return the {@code Boolean} value of the provided {@code name},
     *         or {@code false} if it is not defined
     */
    public static boolean getBoolean(final String name) {
        // parseBoolean returns false for null or any text other than "true" in any case. The
        // catches only handle failures inside getValue.
        try {
            return Boolean.parseBoolean(getValue(name));
        } catch (final NullPointerException npe) {
            // the system property was not set
            return false;
        } catch (final IllegalArgumentException iae) {
            // the system property was incorrect
            return false;
        }
    }


    /**
     * Gets the value of an integer argument.
     * @param name name of the variable to get.
     * @return an Integer or null
     */
    public static Integer getInteger(String name) {
        String stringValue = null;

        try {
            // The system property is read first. A malformed value returns null here and never
            // falls back to the annotation default.
            stringValue = System.getProperty(name);
            if (stringValue != null) {
                return Integer.decode(stringValue);
            }
        } catch (final NullPointerException npe) {
            // the system property was not set
            return null;
        } catch (final IllegalArgumentException iae) {
            // the system property was incorrect
            return null;
        }




        Integer intValue = null;
        // Reached only when the property is unset. Non-prefixed names have no default, so the
        // result is null.
        if (isValidObnonexPrefix(name)) {
            stringValue = getDefaultObnonexFlagValue(name);

            // Find default value within the flag annotation
            if (stringValue != null) {
                try {
                    // A bad annotation default is a declaration error, so it throws instead of
                    // returning null. getIntOrZero turns that into 0.
                    intValue = Integer.decode(stringValue);
                } catch (NumberFormatException e) {
                    throw new IllegalStateException("value=" + stringValue + " of Northwind flag [" + name + "]"
                            + " is not a valid integer", e);
                }

            }
        }
        return intValue;
    }

    /**
     * Maps unset, malformed and bad-default values to 0, so 0 cannot be told apart from an
     * explicit "0".
     */
    public static int getIntOrZero(String name) {
        try {
            Integer val = getInteger(name);
            return val == null ? 0 : val; // auto-unboxing
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Fetches an argument which represents a comma separated list of
     * strings. The object returned is a list
     * of string, which may be of length 0..N,and never null.
     *
     * @param name the name of the variable to fetch.
     * @return an array of strings containing the list of values, one per entry.
     */
    public static String[] getArrayValue(String name) {
        String value = getValue(name);

        // Gives a shared empty array for unset or "" values. Callers must not write into it.
        if(StringUtils.isNullOrEmpty(value)) {
            return EMPTY_STRING_ARRAY;
        } else {
            return StringUtils.split(value, ',');
        }
    }

    /**
     * Check set flags are valid. Warn about unrecognised and deprecated
     * flags. Print flags if requested.
     *
     * @return true if all flags are valid.
     */
    public static boolean checkFlags() {
        boolean areAllFlagsValid = true;

        // Unknown and deprecated flags are reported only when oceanic.HideStart is not true. In
        // that case the result stays true whatever is set.
        if (!getBoolean("oceanic.HideStart")) {

            final Properties properties = System.getProperties();

            final Enumeration e = properties.propertyNames();
            final Set<String> deprecatedProperties = new HashSet<String>(getDeprecatedOptions(UserOptions.class).keySet());
            deprecatedProperties.addAll(getDeprecatedOptions(DebugOptions.class).keySet());
            while (e.hasMoreElements()) {
                String flagName = (String) e.nextElement();
                if (isValidObnonexPrefix(flagName)) {

                    // An unknown prefixed property makes the result false. The continue skips the
                    // deprecation notice for it.
                    if (!isSupportedObnonexFlag(flagName)) {
                        areAllFlagsValid = false;
                        final String value = properties.getProperty(flagName, "");
                        System.err.println(Messages.unrecognizedObnonexFlag(flagName, value));
                        continue;
                    }

                    if (deprecatedProperties.contains(flagName)) {
                        final String value = properties.getProperty(flagName, "");
                        System.err.println(Messages.deprecatedObnonexFlag(flagName, value));
                    }
                }
            }
        }

        // Runs regardless of HideStart and prints only the UserOptions flags.
        if (getBoolean("oceanic.PrintFlagsFinal")) {
            printFlagsFinal();
        }

        return areAllFlagsValid;
    }

    private static boolean isSupportedObnonexFlag(String flagName) {
        return ALL_VALID_FLAGS.containsKey(flagName);
    }

    /**
     * Prints a table of the release flags with their type, current value and feature.
     */
    private static void printFlagsFinal() {
        ConsoleLogger.startOptionTableInfo("Release Flags");
        for (String flagName : USER_OPTIONS_VALID_FLAGS.keySet()) {
            final FlagInfo flag = USER_OPTIONS_VALID_FLAGS.get(flagName);
            final FlagValueType valueType  = flag.type();
            String valueAsString = Flag.getValue(flagName);
            // Prefixed flags with a non-"null" default never reach this branch. For them,
            // valueAsString is the string "null" only when the annotation has no value.
            if (valueAsString == null) {
                valueAsString = flag.value();
            }
            final FlagFeature feature = flag.feature();
            ConsoleLogger.addOptionTableInfo(valueType, getFlagName(flagName), valueAsString, feature.toString());
        }
        ConsoleLogger.endOptionTableInfo();
    }

    /**
     * For example, "oceanic.TraceJNI" becomes "TraceJNI". Any text from '=' onward is dropped only
     * for prefixed names.
     */
    private static String getFlagName(String name) {
        int endIndex = name.indexOf('=');
        if (endIndex < 0) {
            // no '=' in the property definition
            endIndex = name.length();
        }
        if (isValidObnonexPrefix(name)) {
            name = name.substring(OBNONEX_PREFIX.length(), endIndex);
        }
        return name;
    }

    /*
     * Whether flag was specified by the user (on command line or in system property).
     */
    public static boolean isSpecifiedByUser(String name) {
        // True only when the property is present. The annotation default does not count.
        return System.getProperty(name) != null;
    }

    private static boolean isValidObnonexPrefix(String name) {
        return name.startsWith(OBNONEX_PREFIX);
    }

    public static String removeObnonexPrefix(String name) {
        if (name == null || name.length() == 0) return name;
        if (name.startsWith(OBNONEX_PREFIX)) {
            return name.substring(OBNONEX_PREFIX.length(), name.length());
        } else {
            return name;
        }
    }

    private static String getObnonexFlagValue(String flagName) {
        // check whether the flag was specified in system properties
        final String value = System.getProperty(flagName);
        if (value != null) {
            return value;
        }
        // otherwise extract from annotation
        return getDefaultObnonexFlagValue(flagName);
    }

    private static String getDefaultObnonexFlagValue(String flagName) {
        final FlagInfo info = ALL_VALID_FLAGS.get(flagName);
        // The string "null" marks "no default", so a flag cannot default to the literal text
        // "null".
        if (info != null && !info.value().equals(NULL_VALUE)) {
            return info.value();
        }
        return null;
    }

    public static void setSystemPropertyIfNull(String key, String value) {
        String sysProp = System.getProperty(key);
        if (sysProp == null) {
            System.setProperty(key, value);
        }
    }
}
