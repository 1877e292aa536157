package agent.app;

import java.io.IOException;

/**
 * Runs the program named by its argument with Runtime.exec from two methods, run and runAgain,
 * and prints what happened.
 */
public class Shell {

    static int run(String program) throws IOException, InterruptedException {
        return Runtime.getRuntime().exec(new String[]{program}).waitFor();
    }

    static int runAgain(String program) throws IOException, InterruptedException {
        return Runtime.getRuntime().exec(new String[]{program}).waitFor();
    }

    public static void main(String[] args) throws Exception {
        try {
            System.out.println("run ended " + run(args[0]));
        } catch (SecurityException e) {
            System.out.println("run refused: " + e.getMessage());
        }
        System.out.println("runAgain ended " + runAgain(args[0]));
    }
}
