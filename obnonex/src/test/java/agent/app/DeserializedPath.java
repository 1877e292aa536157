package agent.app;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

/**
 * Reads a file name with ObjectInputStream from the file named by its argument, builds a path
 * under "base" from it with a StringBuilder, a StringBuffer and {@code +}, and opens each; then
 * opens the same path written as a literal.
 */
public class DeserializedPath {

    public static void main(String[] args) throws Exception {
        final String name;
        // args[0] must name a file holding one serialized String; without an argument this throws
        // ArrayIndexOutOfBoundsException before anything opens.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(args[0]))) {
            name = (String) in.readObject();
        }
        // The three builders give the same string, so the opens differ only in how the path was
        // assembled.
        OpenFiles.open(new StringBuilder("base").append('/').append(name).append(".txt").toString());
        OpenFiles.open(new StringBuffer("base").append('/').append(name).append(".txt").toString());
        OpenFiles.open("base/" + name + ".txt");
        OpenFiles.open("base/../top.txt");
    }
}
