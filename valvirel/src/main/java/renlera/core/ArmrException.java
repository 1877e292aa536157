package renlera.core;

/**
 * An exception a patch raises in the patched code, whatever the language of the program; see
 * {@link renlera.patch.Frame#raiseException(ArmrException)}.
 */
public abstract class ArmrException {
}
