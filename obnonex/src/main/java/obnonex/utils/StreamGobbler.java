package obnonex.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import obnonex.safezone.Configuration;

/**
 * Used to print out the streams from a process to the relevant stream.
 */
public final class StreamGobbler extends Thread {

    /**
     * The stream to print from.
     */
    private final InputStream is;

    /**
     * The prefix to prepend to the output.
     */
    private final String prefix;

    /**
     * true if the output needs to be displayed.
     */
    private final boolean isVerbose;

    /**
     * Construct a stream gobbler. The stream is read once the thread is started.
     * 
     * @param is the {@link InputStream} to read from.
     * @param prefix the prefix to prepend to the output.
     * @param isVerbose true if we need to print out the process output.
     */
    public StreamGobbler(InputStream is, String prefix, boolean isVerbose) {

        this.is = is;
        this.prefix = prefix;
        this.isVerbose = isVerbose;
        // A daemon, so that reading a child's output never keeps the JVM alive.
        setDaemon(true);
    }

    /**
     * @see Runnable#run()
     */
    @Override
    public void run() {

        try {

            // The platform default charset decodes the stream.
            final BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;

            // The stream is always drained; lines are only printed when verbose.
            while ((line = br.readLine()) != null) {

                // The loop keeps reading even when nothing is printed, so the process never blocks
                // on a full output pipe.
                if (isVerbose) {

                    Configuration.getSystemOut().println(prefix + line);
                }
            }

        } catch (IOException exception) {

            // Reading stops at the first I/O error; the rest of the stream is left unread.
            exception.printStackTrace(Configuration.getSystemErr());
        }
    }
}
