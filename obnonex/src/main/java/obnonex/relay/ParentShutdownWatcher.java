package obnonex.relay;

import java.io.InputStream;

/**
 * Used to monitor the parent's input stream (STDIN) and when it is closed, terminate the JVM.
 * Make sure to start a single instance of this thread before starting any sockets/listeners.
 */
public class ParentShutdownWatcher implements Runnable {

  private static Thread watcher;

  public static void start() {
    // The null check is not synchronized, so start() relies on being called from a single thread,
    // as Relay.main does.
    if (watcher == null) {
      watcher = new Thread(new ParentShutdownWatcher());
      watcher.start();
    }
  }

  public void run() {

    InputStream in = System.in;
    // small read-buffer because we don't expect much data
    byte[] buffer = new byte[1024];

    while (true) {
      try {
        int read = in.read(buffer);
        // A negative read means end of stream, which is taken to mean the parent closed STDIN.
        if (read < 0) {
          shutdownNow();
        }
      } catch (Exception e) {
        try {
          // don't spin in tight loop in case of failure
          Thread.sleep(1000);
        } catch (Throwable t) {
          // don't propagate interrupt
        }
      }
    }
  }

  private static void shutdownNow() {
    // halt skips shutdown hooks and finalizers, so the JVM stops immediately.
    Runtime.getRuntime().halt(0);
  }
}
