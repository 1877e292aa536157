package obnonex.safezone;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Copies writes to a primary and a secondary output stream.
 */
final class CopyingOutputStream extends OutputStream {

  private final OutputStream primaryStream;

  private OutputStream secondaryStream;

  /**
   * Construct a CopyingOutputStream.  Every write to primaryStream is also
   * written to secondaryStream.  If writing to secondaryStream subsequently
   * fails that OutputStream is dropped for the remainder of the stream's
   * lifetime.
   *
   * @param primaryStream primary stream to which all writes are made.
   * @param secondaryStream secondary stream to which writes are also made.
   */
  CopyingOutputStream(OutputStream primaryStream, OutputStream secondaryStream)
  {
    this.primaryStream = primaryStream;
    this.secondaryStream = secondaryStream;
  }

  @Override
  public synchronized void write(int b) throws IOException
  {
    // The secondary stream is written first and flushed at once; any failure, even an Error, drops
    // it for good while the primary write still goes ahead.
    if (secondaryStream != null) {
      try {
        secondaryStream.write(b);
        secondaryStream.flush();
      } catch (Throwable t) {
        secondaryStream = null;
      }
    }
    // Primary failures are not caught, so callers see its IOException as with a plain stream.
    primaryStream.write(b);
  }

  @Override
  public synchronized void write(byte[] buffer) throws IOException
  {
    if (secondaryStream != null) {
      try {
        secondaryStream.write(buffer);
        secondaryStream.flush();
      } catch (Throwable t) {
        secondaryStream = null;
      }
    }
    primaryStream.write(buffer);
  }

  @Override
  public synchronized void write(byte[] buffer, int off, int len) throws IOException
  {
    if (secondaryStream != null) {
      try {
        secondaryStream.write(buffer, off, len);
        secondaryStream.flush();
      } catch (Throwable t) {
        secondaryStream = null;
      }
    }
    primaryStream.write(buffer, off, len);
  }

  @Override
  public synchronized void flush() throws IOException
  {
    if (secondaryStream != null) {
      try {
        secondaryStream.flush();
      } catch (Throwable t) {
        secondaryStream = null;
      }
    }
    primaryStream.flush();
  }

  @Override
  public synchronized void close() throws IOException
  {
    if (secondaryStream != null) {
      try {
        secondaryStream.close();
      } catch (Throwable t) {
        // On a failed close the primary stream is still closed.
        secondaryStream = null;
      }
    }
    primaryStream.close();
  }

}
