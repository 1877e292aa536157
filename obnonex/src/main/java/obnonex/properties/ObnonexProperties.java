package obnonex.properties;

import java.io.File;
import java.util.Enumeration;

/**
 * The agent properties. Stored keys carry the "oceanic." prefix (for example
 * <code>oceanic.OceanicHome</code>); the <code>getObnonex...</code> accessors take the name without it.
 */
public interface ObnonexProperties {

    /**
     * Prefix of every agent property key.
     */
    String PROPERTY_PREFIX = "oceanic.";

    /**
     * @param name property name without the prefix, e.g. "OceanicHome"
     * @return the value, decrypted when it is written as <code>ENC(...)</code>, or <code>null</code>
     */
    String getObnonexProperty(String name);

    /**
     * Like getObnonexProperty(name), except that defaultValue replaces null.
     */
    String getObnonexProperty(String name, String defaultValue);

    /**
     * An unset property gives false.
     */
    boolean getObnonexBooleanOrFalse(String name);

    /**
     * An unset property gives true. A set value is parsed, so only "true", in any case, keeps it
     * true; "yes" gives false.
     */
    boolean getObnonexBooleanOrTrue(String name);

    /**
     * The value exactly as configured, without decryption.
     */
    String getRawObnonexProperty(String name);

    /**
     * Like getRawObnonexProperty, and an unset property gives false.
     */
    boolean getRawObnonexBooleanOrFalse(String name);

    /**
     * @param key full key, e.g. "oceanic.AgentEnvironment"
     * @return the value exactly as configured, or <code>null</code>
     */
    String getProperty(String key);

    /**
     * @return the full keys of all agent properties
     */
    Enumeration<?> propertyNames();

    /**
     * @param name full key or name without the prefix
     */
    boolean isSpecifiedByUser(String name);

    /**
     * The name is given without the prefix, which is added before storing.
     */
    void setObnonexProperty(String name, String value);

    /**
     * Adds the agent properties of the given file; a missing file adds nothing.
     */
    void loadPropertiesFromFile(File file);

    /**
     * Checks the properties the agent boots from.
     *
     * @throws Exception naming the property that is missing or wrong
     */
    void verifyBootProperties() throws Exception;

    /**
     * Publishes the agent properties as system properties for the core agent, whose flags are read from the
     * system properties only.
     *
     * @param args the launch arguments; they are not agent properties and are not exported
     */
    void exportObnonexProperties(String[] args);
}
