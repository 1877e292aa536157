package agent.app;

/**
 * Loads each native library named by an argument, with System.load when the argument is a path,
 * else with System.loadLibrary, and prints what happened.
 */
public class LoadLibraries {

    public static void main(String[] args) {
        for (String library : args) {
            try {
                if (library.contains("/")) {
                    System.load(library);
                } else {
                    System.loadLibrary(library);
                }
                System.out.println("loaded " + library);
            } catch (UnsatisfiedLinkError e) {
                System.out.println("refused " + library + ": " + e.getMessage());
            }
        }
    }
}
