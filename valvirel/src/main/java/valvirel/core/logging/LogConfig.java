/*
 * Supplies the settings the logger needs; chooseLogConfig returns a property-based config only
 * when the user specified properties and they pass validation, otherwise null, which
 * FileSystemLogger.log treats as logging disabled.
 */
package valvirel.core.logging;

import valvirel.core.Messages;
import valvirel.core.config.ConsoleLogger;

public abstract class LogConfig {

    static LogConfig chooseLogConfig() {
        LogConfigPropsImpl properties = new LogConfigPropsImpl();
        if (properties.arePropertiesSpecifiedByUser()) {
            try {
                properties.validate();
                return properties;
            } catch (InvalidLogPropertyException ex) {
                ConsoleLogger.warning(Messages.loggingPropertiesAreInvalid(ex.getMessage()));
            }
        }

        // Reached when no properties were specified, or when validation failed and a console
        // warning was already printed.
        return null;
    }

    public abstract LogMode getLogMode();

    public abstract String getFileName();

    public abstract String getRemoteHost();

    public abstract String getRotateDaily();

    public abstract String getMaxBackupIndex();

    public abstract Integer getMaxBackupIndexValidOrNull();

    public abstract String getMaxFileSize();
}
