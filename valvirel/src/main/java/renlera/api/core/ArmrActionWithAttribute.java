package renlera.api.core;

import renlera.api.ArmrList;

/**
 * An action that also acts on a target, e.g. {@code protect(connection: secure)} or
 * {@code protect(http-response: {new-response: {code: 403}})}.
 */
public interface ArmrActionWithAttribute extends ArmrAction {
    /**
     * Together with getAttribute this reads as target: attribute, e.g. connection: secure.
     */
    ArmrActionTarget getTarget();

    ArmrActionAttribute getAttribute();

    /**
     * Returns the configuration of the attribute as a list of named values; empty when the
     * attribute takes none.
     */
    ArmrList getConfigMap();
}
