/*
 * Node id and password pair, valid only when both are non-null and non-empty; a single-space id
 * still passes.
 */
package obnonex.controller;

import obnonex.connectivity.Credentials;

public class NodeCredentials extends Credentials {
    public NodeCredentials(String id, String password) {
        super(id, password);
    }

    boolean areValid() {
        return isNodeIdValid() && isPasswordValid();
    }

    boolean isNodeIdValid() {
        return (id != null) && id.length() != 0;
    }

    public boolean isPasswordValid() {
        return (password != null) && password.length() != 0;
    }
}
