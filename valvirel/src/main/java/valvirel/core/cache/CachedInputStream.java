/*
 * Wraps a stream and records every byte read from it until restore is called. After that, reads
 * first replay the recorded bytes and then continue from the source, so the same input can be
 * consumed twice. Mark and reset are refused.
 */
package valvirel.core.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Caches read bytes from an input stream so they can be re-read.
 */
public final class CachedInputStream extends InputStream
{

  private final BuiltInSelfTest bist;
  private final InputStream source;

  /**
   * Non-null only while recording; restore sets it to null, which is what isRestored tests.
   */
  private ByteArrayOutputStream save;
  private ByteArrayInputStream restore;

  private boolean isRestored()
  {
    return save == null;
  }

  public CachedInputStream(BuiltInSelfTest bist, InputStream source)
  {
    this.bist = bist;
    this.source = source;
    this.save = new ByteArrayOutputStream();
  }

  /**
   * Restore cached input data preventing future caching.
   */
  public void restore()
  {
    // A second call does nothing, so the recorded bytes are loaded for replay at most once.
    if (isRestored())
      return;
    restore = new ByteArrayInputStream(save.toByteArray());
    save = null;
  }

  @Override
  public int read() throws IOException
  {
    if (!isRestored())
      return readSave();
    return readRestore();
  }

  private int readRestore() throws IOException
  {
    if (restore.available() > 0)
      return restore.read();
    return source.read();
  }

  private int readSave() throws IOException
  {
    int r = source.read();
    if (r != -1)
      save.write(r);
    return r;
  }

  @Override
  public int read(byte[] b) throws IOException
  {
    return read(b, 0, b.length);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    if (!isRestored())
      return readSave(b, off, len);
    return readRestore(b, off, len);
  }

  /**
   * While replay bytes remain, a bulk read returns only from them, possibly fewer than len,
   * without topping up from the source; callers that need len bytes must read again.
   */
  private int readRestore(byte[] b, int off, int len) throws IOException
  {
    if (restore.available() > 0)
      return restore.read(b, off, len);
    return source.read(b, off, len);
  }

  private int readSave(byte[] b, int off, int len) throws IOException
  {
    int r = source.read(b, off, len);
    // Only a positive count is recorded, so end of stream (-1) or a zero-length read stores
    // nothing.
    if (r > 0)
      save.write(b, off, r);
    return r;
  }

  @Override
  public long skip(long n) throws IOException
  {
    long m = n;
    // Skipping reads byte by byte through read(), so skipped bytes are still recorded while
    // recording; it stops early at end of stream and returns how many bytes were skipped.
    while (m > 0 && read() != -1)
      m--;
    return n - m;
  }

  @Override
  public int available() throws IOException
  {
    if (!isRestored())
      return availableSave();
    return availableRestore();
  }

  private int availableRestore() throws IOException
  {
    return restore.available() + source.available();
  }

  private int availableSave() throws IOException
  {
    return source.available();
  }

  @Override
  public void close() throws IOException
  {
    // Only the source is closed; the bytes already held for replay stay readable.
    source.close();
  }

  @Override
  public void mark(int readlimit)
  {
    bist.failIfEnabled("marking support required");
  }

  @Override
  public void reset() throws IOException
  {
    bist.failIfEnabled("marking support required");
    throw new IOException("marking is not supported");
  }

  @Override
  public boolean markSupported()
  {
    return false;
  }
}
