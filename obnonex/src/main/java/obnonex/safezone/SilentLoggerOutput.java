package obnonex.safezone;

import java.util.logging.Level;

/**
 * {@link LoggerOutput} that drops every message; used when no transport debug file is configured.
 */
final class SilentLoggerOutput implements LoggerOutput {

    /**
     * Keeps no state, so one instance serves every caller.
     */
    private static final SilentLoggerOutput INSTANCE = new SilentLoggerOutput();

    private SilentLoggerOutput() {
    }

    static LoggerOutput instance() {
        return INSTANCE;
    }

    /**
     * Drops messages at every level, SEVERE included.
     */
    public void println(String message, Level level) {
        // silent
    }
}
