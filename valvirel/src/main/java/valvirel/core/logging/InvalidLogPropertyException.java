/*
 * Checked exception whose message explains why the logging properties failed validation.
 */
package valvirel.core.logging;

class InvalidLogPropertyException extends Exception {
    InvalidLogPropertyException(String s) {
        super(s);
    }
}
