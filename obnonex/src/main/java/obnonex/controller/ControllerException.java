/*
 * Checked failure of Controller operations; the two-argument form keeps the underlying cause, such
 * as an IOException.
 */
package obnonex.controller;

public class ControllerException extends Exception {
    private static final long serialVersionUID = 3613858866416768653L;

    public ControllerException(String message) {
        super(message);
    }

    public ControllerException(String message, Throwable cause) {
        super(message, cause);
    }
}
