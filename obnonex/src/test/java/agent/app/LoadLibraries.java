package agent.app;

/**
 * Loads each native library named by an argument, with System.load when the argument is a path,
 * else with System.loadLibrary, and prints what happened; an argument naming a JDK class
 * ("java.…") initializes it, so that the JDK loads its own library.
 */
public class LoadLibraries {

    public static void main(String[] args) throws ClassNotFoundException {
        for (String library : args) {
            try {
                // Checked before the path test, so "java.a/b" counts as a class name.
                // ClassNotFoundException is not caught here and ends the loop.
                if (library.startsWith("java.")) {
                    Class.forName(library);
                    System.out.println("initialized " + library);
                    continue;
                }
                // System.load needs an absolute path; loadLibrary maps a bare name to the
                // platform's file name.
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
