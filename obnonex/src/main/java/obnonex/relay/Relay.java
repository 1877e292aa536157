/*
 * Reads relay settings from system properties and sets up to two relay channels, one for the
 * controller and one for Elasticsearch, each chosen only when its host property is present. Unless
 * daemon mode is set, the parent shutdown watcher starts first, so the JVM halts when the
 * launching process closes stdin. Each channel in turn checks that its destination is reachable
 * and binds its loopback listening socket, then gets its own thread for the accept loop. A failure
 * on any channel exits the JVM, including channels whose threads have already started.
 */
package obnonex.relay;

import java.util.ArrayList;

import obnonex.safezone.Configuration;

public final class Relay {

  /**
   * Boolean.getBoolean is true only when the property equals "true" ignoring case, so an absent
   * property leaves debugging off.
   */
  private static final boolean DEBUG = Boolean.getBoolean("oceanic.debug.mc");

  private static final String CONTROLLER_HOST              = System.getProperty("oceanic.ControllerHost");          // optional
  /**
   * Required only when the matching host is set: Integer.parseInt on a missing value throws
   * NumberFormatException and main stops before any channel starts.
   */
  private static final String CONTROLLER_PORT              = System.getProperty("oceanic.ControllerPort");          // required
  private static final String LOCAL_PORT                   = System.getProperty("oceanic.ControllerRelayPort");     // required
  private static final boolean CONTROLLER_SECURE           = Boolean.getBoolean("oceanic.ControllerSecure");        // optional
  private static final String ES_HOST                      = System.getProperty("oceanic.ElasticsearchHost");       // optional
  private static final String ES_PORT                      = System.getProperty("oceanic.ElasticsearchPort");       // required
  private static final String ES_LOCAL_PORT                = System.getProperty("oceanic.ElasticsearchRelayPort");  // required
  private static final boolean ES_SECURE                   = Boolean.getBoolean("oceanic.ElasticsearchSecure");     // optional

  /**
   * Validation stays on unless the property is exactly "false" in any case; a missing property
   * keeps it on. The Elasticsearch channel reuses this flag.
   */
  private static final boolean CONTROLLER_SSL_CERTIFICATE_VALIDATION      = ! "false".equalsIgnoreCase(System.getProperty("oceanic.ControllerSSLCertificateValidation"));
  private static final String  TRUST_STORE                                = System.getProperty("oceanic.trustStore");
  private static final String  TRUST_STORE_PASSWORD                       = System.getProperty("oceanic.trustStorePassword");
  /**
   * When true, main skips the shutdown watcher, so the relay keeps running after its parent closes
   * stdin.
   */
  private static final boolean SHOULD_NEVER_DIE                           = Boolean.getBoolean("oceanic.ControllerRelayDaemon");

  public static void main(String[] args) {
    printFlags();
    if (SHOULD_NEVER_DIE) {
      debug("Relay was configured NOT to shutdown when the starting process has ended. 'ControllerRelayDaemon' is an 'advisory' flag.");
    } else {
      // Started before any channel opens a socket, as the watcher's own contract requires.
      ParentShutdownWatcher.start();
    }

    // If neither host property is set, the list stays empty and main returns without listening on
    // anything.
    ArrayList<RelayChannel> channels = new ArrayList<RelayChannel>(2);
    if (CONTROLLER_HOST != null) {
      channels.add(new RelayChannel(CONTROLLER_HOST, Integer.parseInt(CONTROLLER_PORT), Integer.parseInt(LOCAL_PORT), CONTROLLER_SECURE, TRUST_STORE, TRUST_STORE_PASSWORD, CONTROLLER_SSL_CERTIFICATE_VALIDATION));
    }
    if (ES_HOST != null) {
      channels.add(new RelayChannel(ES_HOST, Integer.parseInt(ES_PORT), Integer.parseInt(ES_LOCAL_PORT), ES_SECURE, TRUST_STORE, TRUST_STORE_PASSWORD, CONTROLLER_SSL_CERTIFICATE_VALIDATION));
    }

    for (RelayChannel channel : channels) {
      // The non-short-circuit & runs both the connectivity test and the bind every time; a false
      // from either one ends the process.
      if (!(channel.testConnectivity() & channel.createServerSocket())) {
        // Exit status -1 also stops any channel thread started in an earlier pass of this loop.
        Runtime.getRuntime().exit(-1);
      }
      (new java.lang.Thread(channel)).start();
    }
  }

  private static void debug(String message) {
    if (DEBUG) {
      Configuration.getSystemOut().println(message);
      Configuration.getSystemOut().flush();
    }
  }

  private static void printFlags() {
    // Building the flag listing is skipped entirely when debugging is off.
    if (!DEBUG) {
      return;
    }

    // Puts each flag on its own line, indented four spaces below the header line.
    final String LINE_SEPARATOR = "\n    ";
    StringBuilder out = new StringBuilder(1000);
    out.append(Relay.class.getName() + " configuration:")
       .append(LINE_SEPARATOR)
       .append("oceanic.ControllerHost").append("=").append(CONTROLLER_HOST)
       .append(LINE_SEPARATOR)
       .append("oceanic.ControllerPort").append("=").append(CONTROLLER_PORT)
       .append(LINE_SEPARATOR)
       .append("oceanic.ControllerRelayPort").append("=").append(LOCAL_PORT)
       .append(LINE_SEPARATOR)
       .append("oceanic.ControllerSecure").append("=").append(CONTROLLER_SECURE)
       .append(LINE_SEPARATOR)
       .append("oceanic.ElasticsearchHost").append("=").append(ES_HOST)
       .append(LINE_SEPARATOR)
       .append("oceanic.ElasticsearchPort").append("=").append(ES_PORT)
       .append(LINE_SEPARATOR)
       .append("oceanic.ElasticsearchRelayPort").append("=").append(ES_LOCAL_PORT)
       .append(LINE_SEPARATOR)
       .append("oceanic.ElasticsearchSecure").append("=").append(ES_SECURE)
       .append(LINE_SEPARATOR)
       .append("oceanic.ControllerSSLCertificateValidation").append("=").append(CONTROLLER_SSL_CERTIFICATE_VALIDATION)
       .append(LINE_SEPARATOR)
       .append("oceanic.trustStore").append("=").append(TRUST_STORE)
       .append(LINE_SEPARATOR)
       // never print the password itself, only whether one is set
       .append("oceanic.trustStorePassword").append("=").append(TRUST_STORE_PASSWORD == null ? null : "********")
       .append(LINE_SEPARATOR)
       .append("oceanic.ControllerRelayDaemon").append("=").append(SHOULD_NEVER_DIE);
    debug(out.toString());
  }

}
