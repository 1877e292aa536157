/*
 * Three log destinations: REMOTE and BOTH log remotely, LOCAL and BOTH log locally, and from
 * parses a mode name regardless of case.
 */
package valvirel.core.logging;

import drlvm.unsafe.Inaccessible;

import valvirel.core.env.KeepClass;

@Inaccessible
@KeepClass
public enum LogMode {

    LOCAL, REMOTE, BOTH;

    boolean shouldLogRemotely() {
        return this == REMOTE || this == BOTH;
    }

    boolean shouldLogLocally() {
        return this == LOCAL || this == BOTH;
    }

    /**
     * Null or unmatched text throws IllegalArgumentException carrying that text, which
     * validateLogMode reports to the user.
     */
    static LogMode from(String logModeStr) {

        if (LOCAL.name().equalsIgnoreCase(logModeStr)) {
            return LOCAL;
        }
        if (REMOTE.name().equalsIgnoreCase(logModeStr)) {
            return REMOTE;
        }
        if (BOTH.name().equalsIgnoreCase(logModeStr)) {
            return BOTH;
        }

        throw new IllegalArgumentException(logModeStr);
    }
}
