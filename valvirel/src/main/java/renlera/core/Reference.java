package renlera.core;

/**
 * A reference value of the patched program, whatever its language; see
 * {@link renlera.patch.Frame#loadReferenceVariable(int)}.
 */
public abstract class Reference {
}
