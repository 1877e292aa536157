package obnonex.utils;

import obnonex.safezone.Configuration;

/**
 * Flags are looked up in the Obnonex properties of the {@link Configuration}.
 */
public class Flag {

    /**
     * @return true if a value is specified by the user. Note: value is still
     *         valid if it's implicitly set to false, but explicitly specified.
     */
    public static boolean isSpecifiedByUser(String name) {
        // Any value, even an empty string, counts as specified; only a missing key is treated as
        // unspecified.
        return Configuration.OBNONEX_PROPERTIES.getProperty(name) != null;
    }

    public static String getValue(String key) {
        return Configuration.OBNONEX_PROPERTIES.getProperty(key);
    }

    /**
     * get the Boolean value for a flag name
     * 
     * @param key
     * @return Boolean value of flag, returns false, if not found.
     */
    public static boolean getBoolean(String key) {
        String keyValue = null;

        try {

            // Both caught exceptions give the same false result as a missing key.
            keyValue = getValue(key);

        }

        catch (NullPointerException npe) {

            return false;

        }

        catch (IllegalArgumentException iae) {

            return false;

        }

        // Only a case-insensitive "true" yields true; null, empty or any other text yields false.
        return Boolean.parseBoolean(keyValue);

    }
}
