package agent.app;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Application run under the agent by the console tests: prints the system properties named by its
 * arguments as "name=value", opens the file or https URL named by the system property "read.file" (when set) and prints
 * "read &lt;file&gt;: ok" or the exception, prints "running" and runs until its standard input ends.
 */
public class WaitingReader {

    public static void main(String[] args) throws IOException {
        PropertyPrinter.main(args);
        final String file = System.getProperty("read.file");
        if (file != null) {
            try (InputStream in = file.startsWith("https:") ? new URL(file).openStream() : new FileInputStream(file)) {
                System.out.println("read " + file + ": ok");
            } catch (IOException e) {
                System.out.println("read " + file + ": " + e);
            }
        }
        System.out.println("running");
        while (System.in.read() >= 0) {
            // runs until the test closes the input
        }
    }
}
