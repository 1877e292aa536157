package obnonex.safezone;

import java.util.logging.Level;

/**
 * A destination of the {@link Logger} messages.
 */
interface LoggerOutput {

    /**
     * Receives one message with its level; an implementation may drop it, as SilentLoggerOutput
     * does.
     */
    void println(String message, Level level);
}
