package obnonex.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.jasypt.properties.PropertyValueEncryptionUtils;

import obnonex.Messages;
import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;
import obnonex.utils.FilePathUtils;

/**
 * Agent properties, read once from the <code>-Doceanic.&lt;name&gt;</code> system properties and from the
 * properties file. A system property wins over the same key in the file.
 * <p/>
 * The constructor runs inside the static initializer of {@link Configuration}, so it must not use the
 * {@link Logger} or {@link Configuration#OBNONEX_PROPERTIES}.
 */
public class ObnonexPropertiesImpl extends Properties implements ObnonexProperties {

    /**
     * Name of the properties file looked for in OceanicHome when OceanicProperties is not given.
     */
    private static final String DEFAULT_PROPERTIES_FILENAME = "oceanic.properties";

    /**
     * Order matters here. System properties come first so that file values, loaded without
     * override, cannot replace them. The OceanicAgent and OceanicHome defaults must be set before
     * the file lookup, because the default file path is built from OceanicHome.
     */
    public ObnonexPropertiesImpl() {
        final Properties systemProperties = System.getProperties();
        for (final String key : systemProperties.stringPropertyNames()) {
            // Only prefixed keys are copied. "oceanic.OceanicHome" is kept and "java.home" is not.
            if (key.startsWith(PROPERTY_PREFIX)) {
                setProperty(key, systemProperties.getProperty(key));
            }
        }

        // OceanicAgent defaults to the aams.jar this class was loaded from, and OceanicHome to its folder.
        if (getRawObnonexProperty("OceanicAgent") == null) {
            final File agentJar = getAgentJar();
            if (agentJar != null) {
                setObnonexProperty("OceanicAgent", FilePathUtils.normalize(agentJar));
            }
        }
        final String agent = getRawObnonexProperty("OceanicAgent");
        // A bare file name such as "x.jar" has no parent, and then OceanicHome stays unset.
        if (getRawObnonexProperty("OceanicHome") == null && agent != null && new File(agent).getParent() != null) {
            setObnonexProperty("OceanicHome", new File(agent).getParent());
        }

        final String propertiesFile = getRawObnonexProperty("OceanicProperties");
        final String oceanicHome = getRawObnonexProperty("OceanicHome");
        // A given OceanicProperties replaces the default file, and the default file in OceanicHome
        // is then not read. When both are unset, no file is read.
        if (propertiesFile != null) {
            // The return value is ignored because the Logger may not be used during construction.
            load(new File(propertiesFile), false);
        } else if (oceanicHome != null) {
            load(new File(oceanicHome, DEFAULT_PROPERTIES_FILENAME), false);
        }
    }

    private static File getAgentJar() {
        try {
            return Configuration.getJarFileForObnonexAgent();
        } catch (RuntimeException e) {
            // not loaded from a jar, or the system class loader is not ready yet
            return null;
        }
    }

    /**
     * Adds the agent properties of a file.
     *
     * @param override whether a value of the file replaces a value already held
     * @return <code>false</code> if the file exists but cannot be read
     */
    private boolean load(final File file, final boolean override) {
        // A missing path or a directory counts as success, since there is nothing to add.
        if (!file.isFile()) {
            return true;
        }
        final Properties fileProperties = new Properties();
        try {
            final InputStream in = new FileInputStream(file);
            try {
                fileProperties.load(in);
            } finally {
                // The stream is closed even when load throws.
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
        for (final String key : fileProperties.stringPropertyNames()) {
            // Keys without the prefix are ignored. Without override, a key already held keeps its
            // value.
            if (key.startsWith(PROPERTY_PREFIX) && (override || getProperty(key) == null)) {
                setProperty(key, fileProperties.getProperty(key));
            }
        }
        return true;
    }

    private static boolean toBoolean(final String value, final boolean defaultValue) {
        // Surrounding spaces are trimmed, so " true " is true. Any other text, such as "1" or
        // "yes", is false.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public String getObnonexProperty(final String name) {
        // Decryption happens on every call. Stored values stay in their ENC(...) form.
        final String value = getRawObnonexProperty(name);
        // Values written as ENC(...) are handed out decrypted.
        return PropertyValueEncryptionUtils.isEncryptedValue(value) ? Encryption.decrypt(value) : value;
    }

    public String getObnonexProperty(final String name, final String defaultValue) {
        final String value = getObnonexProperty(name);
        return value == null ? defaultValue : value;
    }

    public boolean getObnonexBooleanOrFalse(final String name) {
        return toBoolean(getObnonexProperty(name), false);
    }

    public boolean getObnonexBooleanOrTrue(final String name) {
        return toBoolean(getObnonexProperty(name), true);
    }

    public String getRawObnonexProperty(final String name) {
        return getProperty(PROPERTY_PREFIX + name);
    }

    public boolean getRawObnonexBooleanOrFalse(final String name) {
        return toBoolean(getRawObnonexProperty(name), false);
    }

    public boolean isSpecifiedByUser(final String name) {
        // Accepts "OceanicHome" as well as "oceanic.OceanicHome". Only presence is checked, so
        // defaults set in the constructor also count.
        return getProperty(name.startsWith(PROPERTY_PREFIX) ? name : PROPERTY_PREFIX + name) != null;
    }

    public void setObnonexProperty(final String name, final String value) {
        // A null value throws NullPointerException, as Hashtable does.
        setProperty(PROPERTY_PREFIX + name, value);
    }

    /**
     * The values of the file replace those already held; this is how the instance file written by the
     * controller is read.
     */
    public void loadPropertiesFromFile(final File file) {
        // With override set to true, a key in the file replaces a value already held, including
        // one from a system property.
        if (!load(file, true)) {
            Logger.getInstance().warning("Unable to read agent properties from " + file);
        }
    }

    public void verifyBootProperties() throws Exception {
        // OceanicHome is required and must be a readable directory. OceanicAgent and
        // OceanicProperties are checked only when set.
        final String oceanicHome = getRawObnonexProperty("OceanicHome");
        if (oceanicHome == null) {
            throw new IllegalStateException(Messages.OBNONEX_HOME_IS_NOT_DEFINED_EXCEPTION);
        }
        final File oceanicHomeDirectory = new File(oceanicHome);
        if (!oceanicHomeDirectory.isDirectory() || !oceanicHomeDirectory.canRead()) {
            throw new FileNotFoundException(Messages.invalidObnonexHomeException(oceanicHomeDirectory));
        }

        final String agent = getRawObnonexProperty("OceanicAgent");
        if (agent != null && (!new File(agent).isFile() || !new File(agent).canRead())) {
            throw new FileNotFoundException(Messages.obnonexFileNotFound(new File(agent)));
        }

        final String propertiesFile = getRawObnonexProperty("OceanicProperties");
        if (propertiesFile != null && (!new File(propertiesFile).isFile() || !new File(propertiesFile).canRead())) {
            throw new FileNotFoundException(Messages.invalidObnonexPropertiesFile(propertiesFile));
        }
    }

    public void exportObnonexProperties(final String[] args) {
        // Every held key is exported, including derived defaults and file values.
        for (final String key : stringPropertyNames()) {
            // Values are exported raw, so an ENC(...) value stays encrypted in the system
            // properties.
            System.setProperty(key, getProperty(key));
        }
    }
}
