package agent.app;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Reads three strings with ObjectInputStream from the file named by its argument and builds
 * queries on an H2 database in MySQL mode by concatenation: a name compared with the first two
 * (the first with a space after the literal), an ORDER BY on the third; then a query with a note
 * read from the database. Prints what happened.
 */
public class Queries {

    public static void main(String[] args) throws Exception {
        final String[] values;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(args[0]))) {
            // The file must hold a String array of at least three elements, or the cast or an
            // index throws before any query runs.
            values = (String[]) in.readObject();
        }
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:queries;MODE=MySQL");
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE users(name VARCHAR(40), note VARCHAR(80))");
            // Doubled quotes inside the literal are stored as single ones, so alice's note reads
            // x' OR '1'='1.
            statement.execute("INSERT INTO users VALUES('alice', 'x'' OR ''1''=''1'), ('bob', 'plain')");
            // The trailing space after the closing quote is the only difference from the next
            // query.
            query(statement, "SELECT name FROM users WHERE name = '" + values[0] + "' ");
            query(statement, "SELECT name FROM users WHERE name = '" + values[1] + "'");
            query(statement, "SELECT name FROM users ORDER BY " + values[2]);
            final String note;
            try (ResultSet result = statement.executeQuery("SELECT note FROM users WHERE name = 'alice'")) {
                result.next();
                note = result.getString(1);
            }
            // The note goes into the SQL text exactly as read, with its stored quotes.
            query(statement, "SELECT name FROM users WHERE note = '" + note + "'");
        }
    }

    private static void query(Statement statement, String sql) {
        try (ResultSet result = statement.executeQuery(sql)) {
            int rows = 0;
            while (result.next()) {
                rows++;
            }
            System.out.println(rows + " rows: " + sql);
        } catch (SQLException e) {
            // Only the vendor error code is printed. A failed query does not stop the later ones.
            System.out.println("refused: " + sql + ": " + e.getErrorCode());
        }
    }
}
