package renlera.api.socket;

/**
 * The side of a socket an operation targets.
 */
public enum ArmrSocketType {
    /**
     * Passed to the ArmrSocketOperation accessors to choose which side's target is read.
     */
    SERVER,
    CLIENT
}
