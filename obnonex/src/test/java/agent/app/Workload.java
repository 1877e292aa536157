/*
 * Each line printed below has a fixed value, so a run under the agent can be compared with a plain
 * run. The code covers records, lambdas, formatting, builder and buffer edits, reflection, a
 * serialization round trip and a caught exception.
 */
package agent.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * A program with a fixed output that leans on what tainting redefines (String, StringBuilder,
 * StringBuffer, string concatenation) and on records, lambdas, reflection, serialization and a
 * caught exception.
 */
public class Workload {

    record Point(int x, String label) {
    }

    public static void main(String[] args) throws Exception {
        final Point point = new Point(7, "p");
        System.out.println(point + " " + point.x() * 6);
        System.out.println(IntStream.range(0, 5).mapToObj(i -> "n" + i).collect(Collectors.joining(",")));
        System.out.println(String.format("%05d|%s|%.2f", 42, "fmt", 3.14159));

        final StringBuilder builder = new StringBuilder("ab");
        // Traced: "ab12" → "ab12c" → "[ab12c" → "[ab12c]", then reversed to "]c21ba[".
        builder.append(12).append('c').insert(0, "[").append(']').reverse();
        final StringBuffer buffer = new StringBuffer("xyz");
        // "xyztrue", then "Qyztrue", then index 1 is dropped, giving "Qztrue"; the line prints
        // "]c21ba[ Qztrue 3 ABAB".
        buffer.append(true).replace(0, 1, "Q").deleteCharAt(1);
        System.out.println(builder + " " + buffer + " " + "A,B,C".split(",").length + " " + "ab".repeat(2).toUpperCase());

        // getDeclaredMethod also finds the package-private greet, and invoke takes null because
        // greet is static; prints "hello reflection".
        System.out.println(Workload.class.getDeclaredMethod("greet", String.class).invoke(null, "reflection"));

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The list is copied into an ArrayList, which is serializable, before writing; it
            // reads back as "[s, 1, p]".
            out.writeObject(new ArrayList<>(List.of("s", 1, point.label())));
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            System.out.println(in.readObject());
        }

        try {
            throw new IllegalStateException("workload-check");
        } catch (IllegalStateException e) {
            System.out.println("caught " + e.getMessage());
        }
    }

    static String greet(String name) {
        return "hello " + name;
    }
}
