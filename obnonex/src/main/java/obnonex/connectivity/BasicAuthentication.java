/*
 * Supplies the Authorization header value; the unregistered-agent instance yields an empty string.
 */
package obnonex.connectivity;

public interface BasicAuthentication {

    BasicAuthentication AGENT_NOT_REGISTERED = new BasicAuthentication() {
        public String basicAuthFormat() {
            return "";
        }
    };

    String basicAuthFormat();
}
