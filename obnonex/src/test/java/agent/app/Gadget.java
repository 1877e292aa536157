package agent.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * An object whose readObject does what its field names: "exec" runs /bin/true, "property" sets the
 * system property "gadget", "exit" ends the JVM with code 3. For each argument the program
 * serializes such an object ("big": a byte array of 3 000 000), reads it back with
 * ObjectInputStream and prints what happened; at the end it prints the property.
 */
public class Gadget implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String action;

    Gadget(String action) {
        this.action = action;
    }

    /**
     * Runs inside in.readObject in main. defaultReadObject must come first, or action is still
     * null and equals throws NullPointerException.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if (action.equals("exec")) {
            Runtime.getRuntime().exec(new String[]{"/bin/true"});
        } else if (action.equals("property")) {
            System.setProperty("gadget", "set");
        } else if (action.equals("exit")) {
            // Exit code 3 ends the JVM at once, so later arguments and the final property line
            // never print.
            System.exit(3);
        }
    }

    public static void main(String[] args) throws IOException {
        for (String action : args) {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                // "big" writes a byte array instead of a Gadget, so no readObject hook runs for
                // it.
                out.writeObject(action.equals("big") ? new byte[3_000_000] : new Gadget(action));
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                in.readObject();
                System.out.println("read " + action);
            } catch (IOException | ClassNotFoundException e) {
                System.out.println("read " + action + " refused: " + e);
            }
        }
        System.out.println("property " + System.getProperty("gadget"));
    }
}
