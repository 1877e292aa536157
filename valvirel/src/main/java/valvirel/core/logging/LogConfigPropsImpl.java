/*
 * Reads the logging settings from Flag values and checks them before they are used. The getters
 * map each setting to one flag, and Validator.validate runs the checks in a fixed order:
 * rotate-daily first, because later checks rely on isRotateDaily, then max size, mode, file name
 * and backup index. Every failed check throws InvalidLogPropertyException with a formatted
 * message, except the rotate-daily and max index conflict, which only prints a warning. That
 * conflict also sets hideMaxBackupIndex, so validation changes what getMaxBackupIndex returns
 * afterwards.
 */
package valvirel.core.logging;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.env.Environment;

public class LogConfigPropsImpl extends LogConfig {

    /**
     * Set only by validateMaxBackupIndex when daily rotation is on and the user also gave a max
     * index; getMaxBackupIndex then returns null, while getMaxBackupIndexValidOrNull ignores this
     * field.
     */
    private boolean hideMaxBackupIndex;

    /**
     * The size, index, rotate-daily and mode flags do not count here; only the two file flags and
     * the host flag do.
     */
    public boolean arePropertiesSpecifiedByUser() {
        return Flag.isSpecifiedByUser("oceanic.log.file") || Flag.isSpecifiedByUser("oceanic.rules.log") || Flag.isSpecifiedByUser("oceanic.log.host");
    }

    void validate() throws InvalidLogPropertyException {
        Validator.validate(this);
    }

    @Override
    public String getMaxFileSize() {
        return Flag.getValue("oceanic.log.file.maxsize");
    }

    @Override
    public Integer getMaxBackupIndexValidOrNull() {
        // Null unless the user set the flag, so a default value is never returned from this
        // getter.
        return Flag.isSpecifiedByUser("oceanic.log.file.maxindex") ? Flag.getInteger("oceanic.log.file.maxindex") : null;
    }

    @Override
    public String getMaxBackupIndex() {
        return hideMaxBackupIndex ? null : Flag.getValue("oceanic.log.file.maxindex");
    }

    @Override
    public String getRotateDaily() {
        return Flag.getValue("oceanic.log.file.rotatedaily");
    }

    public boolean isRotateDaily() {
        // Any text other than a case-insensitive "true" gives false; validateRotateDaily has
        // already rejected values that are neither "true" nor "false".
        return getRotateDaily() != null && Boolean.parseBoolean(getRotateDaily());
    }

    @Override
    public String getRemoteHost() {
        return Flag.getValue("oceanic.log.host");
    }

    @Override
    public String getFileName() {

        // The log file flag wins over the rules log flag; the second is read only when the first
        // has no value.
        String filename = Flag.getValue("oceanic.log.file");

        if (filename == null) {
            filename = Flag.getValue("oceanic.rules.log");
        }

        if (filename == null) {
            return null;
        }
        // Relative names are resolved against Environment.USER_DIR, so "logs/app.log" becomes
        // USER_DIR/logs/app.log; absolute names are returned unchanged, which means the result is
        // always absolute or null.
        if (!new File(filename).isAbsolute()) {
            return new File(Environment.USER_DIR, filename).getAbsolutePath();
        }
        return filename;
    }

    public boolean isFileNameSpecifiedByUser() {
        return Flag.isSpecifiedByUser("oceanic.log.file") || Flag.isSpecifiedByUser("oceanic.rules.log");
    }

    @Override
    public LogMode getLogMode() {
        // LogMode.from throws IllegalArgumentException for unknown text and for null, so this call
        // throws when the mode flag has no value; validateLogMode catches that.
        return LogMode.from(Flag.getValue("oceanic.log.mode"));
    }

    /**
     * Static checks over one LogConfigPropsImpl; each one either returns normally or throws
     * through throwInvalidLogPropertyException.
     */
    static class Validator {

        static void validate(LogConfigPropsImpl logConfig) throws InvalidLogPropertyException {

            // Runs first so the isRotateDaily call below reads a value already known to be "true",
            // "false" or absent.
            validateRotateDaily(logConfig);
            final boolean rotateDaily = logConfig.isRotateDaily();

            // Whether the user set the flag is passed separately, because getMaxFileSize may also
            // return a default value the user never chose.
            validateMaxFileSize(Flag.isSpecifiedByUser("oceanic.log.file.maxsize"), logConfig, rotateDaily);
            // Must run before validateFileName, which calls getLogMode without catching its
            // exception; here an invalid mode is reported with the list of allowed values.
            validateLogMode(logConfig);
            validateFileName(logConfig);
            validateMaxBackupIndex(Flag.isSpecifiedByUser("oceanic.log.file.maxindex"), logConfig, rotateDaily);
        }

        private static void validateFileName(LogConfigPropsImpl logConfig) throws InvalidLogPropertyException {

            // In REMOTE mode no local file is written, so a file name given by the user is an
            // error and a default name is not checked at all; LOCAL and BOTH go on to the file
            // checks.
            if (logConfig.getLogMode() == LogMode.REMOTE) {
                if (logConfig.isFileNameSpecifiedByUser()) {
                    throwInvalidElementBasedOnValue("oceanic.log.file", LogMode.class.getSimpleName(), LogMode.REMOTE.toString());
                }
                return;
            }

            final String fileName;
            // Null only when neither file flag has a value.
            if ((fileName = logConfig.getFileName()) == null) {
                throwInvalidValue(null, "oceanic.log.file");
            }

            File file = new File(fileName);

            if (file.isDirectory()) {
                throwInvalidValue(fileName, "oceanic.log.file");
            }

            // An existing file only has to be writable.
            if (file.exists()) {
                if (!file.canWrite()) {
                    throwInvalidValue(fileName, "oceanic.log.file");
                }
                return;
            }

            File parentFile = file.getParentFile();

            // Climbs to the nearest existing ancestor and checks that it is writable; for
            // /var/log/app/x.log where only /var/log exists, /var/log is the one tested.
            while (parentFile != null && !parentFile.exists()) {
                parentFile = parentFile.getParentFile();
            }

            // getFileName returns absolute paths, so reaching null means no ancestor exists at
            // all; the working directory is tested instead.
            parentFile = parentFile == null ? Environment.USER_DIR_FILE : parentFile;

            if (!parentFile.canWrite()) {
                throwInvalidValue(fileName, "oceanic.log.file");
            }
        }

        static void validateMaxFileSize(boolean maxFileSizeDefinedByUser, LogConfigPropsImpl logConfig, boolean rotateDaily) throws InvalidLogPropertyException {

            // A user-set max size together with daily rotation is an error, while the same
            // conflict for the max index only warns.
            if (rotateDaily && maxFileSizeDefinedByUser) {
                throwNotAllowedWhenRotateDaily("oceanic.log.file.maxsize");
            }

            final String maxFileSize = logConfig.getMaxFileSize();

            // No value means no size limit is set, which is accepted.
            if (maxFileSize == null) {
                return;
            }

            // The first unit suffix found is cut off, KB before MB before GB, and the rest must
            // parse as a Long; "10mb" becomes "10" and passes, while "10 MB" leaves "10 " and
            // fails.
            String maxFileSizeNumber = maxFileSize.trim().toUpperCase();

            final int index1;
            if ((index1 = maxFileSizeNumber.indexOf("KB")) != -1) {
                maxFileSizeNumber = maxFileSizeNumber.substring(0, index1);
            } else {
                final int index2;
                if ((index2 = maxFileSizeNumber.indexOf("MB")) != -1) {
                    maxFileSizeNumber = maxFileSizeNumber.substring(0, index2);
                } else {
                    final int index3;
                    if ((index3 = maxFileSizeNumber.indexOf("GB")) != -1) {
                        maxFileSizeNumber = maxFileSizeNumber.substring(0, index3);
                    }
                }
            }

            try {
                // The parsed value is discarded; only whether parsing succeeds matters.
                Long.valueOf(maxFileSizeNumber);
            } catch (NumberFormatException nfe) {
                throwInvalidValue(maxFileSize, "oceanic.log.file.maxsize");
            }
        }

        static void validateMaxBackupIndex(boolean maxBackupIndexDefinedByUser, LogConfigPropsImpl logConfig,
                                           boolean rotateDaily) throws InvalidLogPropertyException {

            // generate a warning for the user
            if (rotateDaily && maxBackupIndexDefinedByUser) {

                // Warns instead of throwing, and hides the index so later callers of
                // getMaxBackupIndex get null.
                logConfig.hideMaxBackupIndex = true;
                ConsoleLogger.warning(notAllowedConfigurationMessage("oceanic.log.file.maxindex", "oceanic.log.file.rotatedaily", Boolean.TRUE.toString()));
                return;
            }

            // This may be a default value even when the user set nothing, and it is checked the
            // same way.
            final String maxBackupIndex = logConfig.getMaxBackupIndex();

            if (maxBackupIndex == null) {
                return;
            }

            boolean value;
            try {
                // Must parse as an int greater than zero, so "0", "-1" and "abc" are all rejected.
                value = Integer.valueOf(maxBackupIndex) > 0;
            } catch (NumberFormatException nfe) {
                value = false;
            }
            if (!value) {
                throwInvalidValue(maxBackupIndex, "oceanic.log.file.maxindex");
            }
        }

        private static void validateRotateDaily(LogConfig logConfig) throws InvalidLogPropertyException {

            final String rotateDaily = logConfig.getRotateDaily();

            if (rotateDaily == null) {
                return;
            }

            // Case-insensitive, so "TRUE" passes and "yes" is rejected.
            if (!"true".equalsIgnoreCase(rotateDaily) && !"false".equalsIgnoreCase(rotateDaily)) {
                throwInvalidValue(rotateDaily, "oceanic.log.file.rotatedaily");
            }
        }

        private static void validateLogMode(LogConfig logConfig) throws InvalidLogPropertyException {

            LogMode logMode = null;

            try {
                // The exception message is the raw mode text, so the error names the rejected
                // value, or "null" when the flag is unset.
                logMode = logConfig.getLogMode();
            } catch (IllegalArgumentException iae) {
                throwInvalidValue(iae.getMessage(), "oceanic.log.mode", "Allowed values are " + Arrays.toString(LogMode.values()));
            }

            // REMOTE and BOTH require a host and a valid host format; LOCAL must not have a host.
            // logMode is never null here, because a failed parse has already thrown.
            if (logMode != LogMode.LOCAL) {
                if (logConfig.getRemoteHost() == null) {
                    throwMissingRequiredElement(LogMode.class.getSimpleName(), logMode.toString(), "oceanic.log.host");
                }
                validateRemoteHost(logConfig);
            }
            if (logMode == LogMode.LOCAL && logConfig.getRemoteHost() != null) {
                throwInvalidElementBasedOnValue("oceanic.log.host", LogMode.class.getSimpleName(), LogMode.LOCAL.toString());
            }
        }

        private static void validateRemoteHost(LogConfig logConfig) throws InvalidLogPropertyException {

            final String remoteHost = logConfig.getRemoteHost();

            // Accepted forms are "host:port" and "prefix:host:port", for example
            // "tcp:example.org:514"; any other part count, such as "host:" whose trailing empty
            // part split drops, leaves portNumber empty and fails the integer parse below.
            if (!remoteHost.contains(":")) {
                throwInvalidValue(remoteHost, "oceanic.log.host", "hostname and port must be separated by a colon (:)");
            }

            final String[] data = remoteHost.split(":");

            String prefix = null;
            String hostname = "";
            String portNumber = "";

            int i = 0;

            switch (data.length) {
            // Falls through on purpose: with three parts the prefix takes index 0 and i moves on,
            // so host and port come from the next two parts.
            case 3:
                prefix = data[i++];
            case 2:
                hostname = data[i++];
                portNumber = data[i];
            }

            int port = 0;

            try {
                port = Integer.parseInt(portNumber);
            } catch (NumberFormatException nfe) {
                throwInvalidValue(remoteHost, "oceanic.log.host", portNumber + ": port number is not an integer");
            }

            if (port < 1 || port > 65535) {
                throwInvalidValue(remoteHost, "oceanic.log.host", "port number must be in the range 1-65535");
            }

            InetAddress address = null;

            try {
                // The constructor tries to resolve the name; an unresolved name gives a null
                // address, so getHostAddress throws and the host is reported as invalid.
                address = new InetSocketAddress(hostname, port).getAddress();
                address.getHostAddress();
            } catch (Exception e) {
                throwInvalidValue(remoteHost, "oceanic.log.host");
            }

            // Checked last, after the port and name resolution; the comparison ignores case.
            if (prefix != null && !prefix.equalsIgnoreCase("tcp")) {
                throwInvalidValue(remoteHost, "oceanic.log.host", "prefix must match 'tcp'");
            }
        }

        /**
         * Every throw helper below ends in throwInvalidLogPropertyException, so a call to one
         * never returns to its caller.
         */
        private static void throwInvalidValue(String value, String propName, String extraMessage) throws InvalidLogPropertyException {
            throwInvalidLogPropertyException(String.format("%s is not a valid value for %s. Reason: %s", value, propName, extraMessage));
        }

        private static void throwInvalidValue(String value, String propName) throws InvalidLogPropertyException {
            throwInvalidLogPropertyException(String.format("%s is not a valid value for %s", value, propName));
        }

        private static void throwMissingRequiredElement(String elementName, String elementValue, String elementRequired)
                throws InvalidLogPropertyException {
            // Names the required element first, for example "oceanic.log.host should be defined
            // when LogMode is set to REMOTE".
            throwInvalidLogPropertyException(String.format("%s should be defined when %s is set to %s", elementRequired,
                                                           elementName, elementValue));
        }

        private static void throwNotAllowedWhenRotateDaily(String invalidPropName) throws InvalidLogPropertyException {
            throwNotAllowedConfiguration(invalidPropName, "oceanic.log.file.rotatedaily", Boolean.TRUE.toString());
        }

        private static void throwNotAllowedConfiguration(String invalidPropName, String propName, String propValue)
                throws InvalidLogPropertyException {
            throwInvalidLogPropertyException(notAllowedConfigurationMessage(invalidPropName, propName, propValue));
        }

        /**
         * Shared by the warning in validateMaxBackupIndex and the throwing path, so both use the
         * same wording.
         */
        private static String notAllowedConfigurationMessage(String invalidPropName, String propName, String propValue) {
            return String.format("%s should not be defined when %s is set to %s", invalidPropName, propName, propValue);
        }

        private static void throwInvalidElementBasedOnValue(String elementName, String elementNameOfTypeFlag,
                                                            String elementValueRelatedToFlag) throws InvalidLogPropertyException {
            throwInvalidLogPropertyException(String.format("%s should not be defined when %s is set to %s",
                                                           elementName,
                                                           elementNameOfTypeFlag,
                                                           elementValueRelatedToFlag));
        }

        private static void throwInvalidLogPropertyException(String message) throws InvalidLogPropertyException {
            throw new InvalidLogPropertyException(message);
        }
    }
}
