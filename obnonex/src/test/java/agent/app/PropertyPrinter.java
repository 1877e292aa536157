package agent.app;

/**
 * Application run under the agent by the launcher tests: prints the system properties named by its
 * arguments as "name=value".
 */
public class PropertyPrinter {

    public static void main(String[] args) {
        for (String name : args) {
            // An unset property prints as "name=null".
            System.out.println(name + "=" + System.getProperty(name));
        }
    }
}
