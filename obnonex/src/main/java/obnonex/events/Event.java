/*
 * Events expose one text form, which is used when logging them.
 */
package obnonex.events;

public interface Event {
    String logMessage();
}
