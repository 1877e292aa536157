/*
 * Wraps the stream handed to an ObjectInputStream and counts bytes read, skipped and rewound, but
 * only while the backend reports that object deserialization is active. After each counted change,
 * checkMaxBytesRead asks DeserialAccessController whether the limit is reached and, if so, lets
 * the backend log and act. mark and reset keep the counter in step with the underlying stream's
 * position.
 */
package valvirel.core.deserial;

import drlvm.unsafe.Inaccessible;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import valvirel.core.config.BuildInfo;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.deserial.DeserialAccessController;
import valvirel.core.jaf.deserial.DeserialBackend;

@Inaccessible
public class DeserialFilterInputStream extends FilterInputStream {
    private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();
    private static final LogCategory LOG_CATEGORY = LogCategory.DESERIAL;

    private final DeserialBackend deserialBackend;

    /**
     * Holds only bytes counted while deserialization was active; bytes read at other times are not
     * added.
     */
    long totalBytesRead;   // read index

    /**
     * Counter value at the last mark taken while active, and -1 until such a mark is taken.
     */
    long mark;

    /**
     * Set once the backend reports the limit action as handled; after that, checkMaxBytesRead does
     * nothing more.
     */
    boolean dosLogMessageLogged = false;

    public DeserialFilterInputStream(InputStream in, DeserialBackend deserialBackend) {
        super(in);
        this.deserialBackend = deserialBackend;
        this.totalBytesRead = 0;
        this.mark = -1;
    }

    @Override
    public int read() throws IOException {
        int singleByte = super.read();

        if (deserialBackend.isObjectDeserializationActive()) {
            if (singleByte != -1) {
                totalBytesRead++;
                checkMaxBytesRead();
            } else if (DEBUG_BUILD) {
                VMLog.debug(LOG_CATEGORY, "Reached EOF. Total Bytes Read: " + totalBytesRead);
            }
        }
        return singleByte;
    }

    @Override
    public int read(byte[] buffer, int offset, int expectedBytesRead) throws IOException {
        // FilterInputStream's single-array read delegates to this three-argument form, so it is
        // counted here as well.
        int actualBytesRead = super.read(buffer, offset, expectedBytesRead);

        if (deserialBackend.isObjectDeserializationActive()) {
            if (actualBytesRead != -1) {
                totalBytesRead += actualBytesRead;
                checkMaxBytesRead();
            } else if (DEBUG_BUILD) {
                VMLog.debug(LOG_CATEGORY, "Reached EOF. Total Bytes Read: " + totalBytesRead);
            }
        }

        return actualBytesRead;
    }

    @Override
    public void close() throws IOException {
        if (DEBUG_BUILD) {
            VMLog.debug(LOG_CATEGORY, "Closed stream. Total Bytes Read: " + totalBytesRead);
        }
        super.close();
    }

    @Override
    public long skip(long n) throws IOException {
        // Skips on the wrapped stream directly and counts the bytes actually skipped, not n.
        long bytesSkipped = in.skip(n);

        if (deserialBackend.isObjectDeserializationActive()) {
            totalBytesRead += bytesSkipped;
            checkMaxBytesRead();
        }

        return bytesSkipped;
    }

    @Override
    public synchronized void mark(int readAheadLimit) {
        in.mark(readAheadLimit);

        if (deserialBackend.isObjectDeserializationActive()) {
            // Example: a mark taken at 100 counted bytes, followed by 20 more bytes and a reset,
            // brings totalBytesRead back to 100.
            mark = totalBytesRead;
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        in.reset();

        if (deserialBackend.isObjectDeserializationActive()) {
            totalBytesRead = mark;
        }
    }

    void checkMaxBytesRead() {
        if (!DeserialAccessController.hasMaximumBytesReadReached(totalBytesRead)) {
            return;
        }

        // When the backend returns false, the action is tried again on the next counted change.
        if(dosLogMessageLogged == false) {
            if(deserialBackend.logAndApplyActionForMaxBytesRead(totalBytesRead)) {
                dosLogMessageLogged = true;
            }
        }
    }
}
