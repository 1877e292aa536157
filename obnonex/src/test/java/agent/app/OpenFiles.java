package agent.app;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Opens each file named by an argument, then each file named by a line of its input, with
 * {@code new FileInputStream} (with a FileReader for "reader:<path>"), and prints what happened.
 */
public class OpenFiles {

    public static void main(String[] args) throws IOException {
        for (String path : args) {
            open(path);
        }
        final BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
        String path;
        // Loops until standard input ends, so the caller must close it or main never returns.
        while ((path = lines.readLine()) != null) {
            open(path);
        }
    }

    static void open(String path) {
        // substring(7) drops the seven-character "reader:" prefix, so "reader:a" opens "a". The
        // first character code is printed, or -1 for an empty file.
        try (Reader in = path.startsWith("reader:") ? new FileReader(path.substring(7)) : new InputStreamReader(new FileInputStream(path))) {
            System.out.println("read " + path + " " + in.read());
        } catch (IOException e) {
            System.out.println("refused " + path + ": " + e);
        }
    }
}
