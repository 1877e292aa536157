package valvirel.core.logging;

import drlvm.unsafe.Inaccessible;

import java.util.HashMap;
import java.util.HashSet;

import valvirel.core.armr.ArmrLogger;

@Inaccessible
class CefExtensionKeyFilter {
    private final ArmrLogger logger;

    // Characters that are not allowed in extension keys.
    private static final String[] INVALID_CHARACTERS = { String.valueOf('-') };

    // Handle filtering of sanitized, reserved and duplicated cef custom extension keys
    private final HashSet<String> seenObnonexCefExtensionKeys = new HashSet<String>();
    /**
     * Caches sanitized keys, so every change is logged once; these maps are not synchronized.
     */
    private final HashMap<String, String> sanitizedCefExtensionKeys = new HashMap<String, String>();

    CefExtensionKeyFilter(ArmrLogger logger) {
        this.logger = logger;
    }

    boolean isReserved(CefEvent cefEvent, String key) {
        boolean isReserved = Extensions.RESERVED_EXTENSION_KEYS.contains(key);

        if (isReserved) {
            // Set.add returns true only on the first time the key is seen, which keeps the warning
            // to one entry.
            if (this.seenObnonexCefExtensionKeys.add(key)) {
                logger.logEngineEvent(cefEvent.getCefEventType(), CefSeverity.LOW, "CEF extension key '" + key + "' is reserved and cannot be used");
            }
        }

        return isReserved;
    }

    boolean isDuplicate(CefEvent cefEvent, String key) {
        // Checks the sanitized form only later, so an original and a sanitized key may still
        // collide.
        boolean isDuplicate = cefEvent.getExtensions().containsKey(key);

        if (isDuplicate) {
            logger.logEngineEvent(cefEvent.getCefEventType(), CefSeverity.LOW, "CEF extension key '" + key + "' is already specified");
        }

        return isDuplicate;

    }

    String replaceInvalidCharacters(CefEvent cefEvent, String key) {
        String sanitizedCefExtensionKey;

        // Use a map to ensure the ARMR log is not spammed by a single ruleset in-case the ruleset contains a
        // reference to a key more than once
        if ((sanitizedCefExtensionKey = this.sanitizedCefExtensionKeys.get(key)) != null) {
            return sanitizedCefExtensionKey;
        }

        String sanitizedKey = sanitizeCefExtensionKey(key);
        this.sanitizedCefExtensionKeys.put(key, sanitizedKey);

        // Report change in extension key
        if (!sanitizedKey.equals(key)) {
            logger.logEngineEvent(cefEvent.getCefEventType(), CefSeverity.LOW, "CEF extension key '" + key +
                    "' does not conform to the CEF specification and was replaced by '" + sanitizedKey + "'");
        }

        return sanitizedKey;
    }

    static String sanitizeCefExtensionKey(String key) {
        StringBuilder string = new StringBuilder(key);

        // Remove invalid characters and capitalize next character
        for (String invalidCharacter : INVALID_CHARACTERS) {
            int offset;
            while ((offset = string.indexOf(invalidCharacter)) > -1) {
                string.deleteCharAt(offset);
                // A trailing hyphen is just removed, because no character follows it.
                if (offset < string.length()) {
                    string.setCharAt(offset, Character.toUpperCase(string.charAt(offset)));
                }
            }
        }

        return string.toString();
    }
}
