package obnonex.safezone;

import java.io.PrintStream;
import java.util.logging.Level;

/**
 * Console implementation of {@link LoggerOutput}, writes to Configuration.getSystemErr().
 */
class ConsoleLoggerOutput implements LoggerOutput {

  private final boolean isDebugMc;

  private final boolean showStart;

  private final boolean hideStart;

  /**
   * Create a ConsoleLoggerOutput with the specified debug flags.
   */
  public ConsoleLoggerOutput(final boolean isDebugMc, final boolean showStart, final boolean hideStart)
  {
    this.isDebugMc = isDebugMc;
    this.showStart = showStart;
    this.hideStart = hideStart;
  }

  boolean shouldPrintToConsole(final Level level)
  {
    // OFF and ALL are thresholds rather than message levels, so they are rejected instead of being
    // mapped to a console decision.
    if (Level.OFF == level || Level.ALL == level) {
      throw new IllegalArgumentException("unsupported logging level " + level);
    } else if (Level.SEVERE == level) {
      return true;
    } else if (Level.WARNING == level || Level.INFO == level) {
      // Warnings and info are shown unless hidden, and showStart overrides hideStart when both are
      // set.
      return !hideStart || showStart;
    } else if (Level.CONFIG == level) {
      return showStart;
    } else {
      // FINE, FINER, FINEST and any custom level need both showStart and isDebugMc.
      return showStart && isDebugMc;
    }
  }

  /**
   * Write to Configuration.getSystemErr() if the specified level is enabled.
   *
   * @param message the message to print
   * @param level   the level of the message
   */
  @Override
  public void println(String message, final Level level)
  {
    if( !shouldPrintToConsole(level) ) return;
    // A message that already ends with the separator is not given a second one, so nothing prints
    // blank lines.
    if (!message.endsWith(Logger.LINE_SEPARATOR)) {
      message = message.concat(Logger.LINE_SEPARATOR);
    }
    final PrintStream sysErr = Configuration.getSystemErr();
    sysErr.print(message);
    sysErr.flush();
  }

}
