/*
 * Wraps the text of a constant; toString returns that text unchanged, and that is its only
 * behavior here.
 */
package renlera.impl.core;

import renlera.api.ArmrConstant;

public final class ArmrConstantImpl extends ArmrConstant {

    private final String text;

    public ArmrConstantImpl(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
