package agent.app;

import java.io.IOException;

/**
 * Runs each program named by an argument with Runtime.exec, then with ProcessBuilder.start, and
 * prints what happened.
 */
public class RunPrograms {

    public static void main(String[] args) throws InterruptedException {
        for (String program : args) {
            try {
                // exec and start each launch their own process, so every argument runs twice.
                // waitFor blocks until the process ends and yields its exit code.
                System.out.println("exec " + program + " ended " + Runtime.getRuntime().exec(new String[]{program}).waitFor());
            } catch (IOException e) {
                System.out.println("exec " + program + " refused: " + e);
            }
            try {
                System.out.println("start " + program + " ended " + new ProcessBuilder(program).start().waitFor());
            } catch (IOException e) {
                System.out.println("start " + program + " refused: " + e);
            }
        }
    }
}
