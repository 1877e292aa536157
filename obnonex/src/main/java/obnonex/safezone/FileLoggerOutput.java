/*
 * Writes log lines to a file, each prefixed with a timestamp, the process id and the level.
 * configure turns a configured path into an output: a blank path or any failure to use the path
 * gives the silent output, a directory gets a default file name inside it, and a missing file is
 * created first. On success it opens the file for appending and writes a session-start line at
 * INFO. Problems are reported on Configuration.getSystemErr() rather than thrown.
 */
package obnonex.safezone;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import obnonex.Messages;
import obnonex.utils.StringUtils;

/**
 * File implementation of {@link LoggerOutput}, writes to the specified file.
 */
class FileLoggerOutput implements LoggerOutput
{
  private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

  private static final String DEFAULT_LOG_FILE_NAME = "transport.debug.log";

  /**
   * Every failure path returns SilentLoggerOutput.instance() instead of null, so callers can
   * always log to the result.
   */
  static LoggerOutput configure(String path)
  {
    if (StringUtils.isBlank(path)) {
      return SilentLoggerOutput.instance();
    } else {
      FileLoggerOutput fileLoggerOutput;
      File debugFile = new File(path);
      // A directory path is redirected to a file inside it, for example logs becomes
      // logs/transport.debug.log.
      if (debugFile.isDirectory()) {
        if (debugFile.exists()) {
          debugFile = new File(debugFile.getPath(), DEFAULT_LOG_FILE_NAME);
        } else {
          reportInvalidConfiguration(debugFile + " does not exist.");
          return SilentLoggerOutput.instance();
        }
      }
      if (!debugFile.exists()) {
        try {
          debugFile.createNewFile();
        } catch (IOException e) {
          reportInvalidConfiguration(e);
          return SilentLoggerOutput.instance();
        }
      }
      try {
        final String pid = VMManagementHelper.getPID();
        fileLoggerOutput = new FileLoggerOutput(debugFile, pid);
        fileLoggerOutput.println(Messages.transportDebugSessionStarted(pid), Level.INFO);
      } catch (FileNotFoundException e) {
        reportInvalidConfiguration(e);
        return SilentLoggerOutput.instance();
      }
      return fileLoggerOutput;
    }
  }

  private static void reportInvalidConfiguration(String message)
  {
    final PrintStream sysErr = Configuration.getSystemErr();
    sysErr.println("There is a problem with the path specified in property \"oceanic.debug.transport.file\"");
    sysErr.println(message);
    sysErr.flush();
  }

  private static void reportInvalidConfiguration(Exception e)
  {
    reportInvalidConfiguration(e.getMessage());
  }

  /**
   * SimpleDateFormat is not thread-safe, so println formats under a lock on this instance.
   */
  private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);

  private final PrintStream printStream;

  private final String pid;

  /**
   * Opens the file for appending.
   */
  private FileLoggerOutput(File path, String pid) throws FileNotFoundException
  {
    // Append mode keeps lines from earlier sessions in the same file.
    printStream = new PrintStream(new FileOutputStream(path, true));
    this.pid = pid; // record the pid so it can be written with every message.
  }

  /**
   * Write a timestamped message to printStream.
   */
  public void println(String message, Level level)
  {
    final StringBuilder logMessage;
    synchronized (simpleDateFormat) {
      logMessage = new StringBuilder(simpleDateFormat.format(new Date()));
    }
    // Fields are separated by single spaces, giving for example "<timestamp> 1234 INFO message";
    // the line separator is added only when the message lacks one, so no blank line appears.
    logMessage.append(" ").append(pid).append(" ").append(level).append(" ").append(message);
    if (!message.endsWith(Logger.LINE_SEPARATOR)) {
      logMessage.append(Logger.LINE_SEPARATOR);
    }
    printStream.print(logMessage.toString());
    printStream.flush();
  }

}
