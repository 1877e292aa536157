package valvirel.core.env;

import valvirel.core.trampolines.FastStringBufferTrampoline;
import valvirel.core.trampolines.FastStringBuilderTrampoline;

/**
 * Backs the invoke hook on Object.toString(): a call made through a reference typed Object (or an
 * interface) still reaches the taint-aware conversion of string builders and buffers, which their
 * own toString() hooks only get for calls typed StringBuilder or StringBuffer.
 */
public final class ToStringSupport {

    private ToStringSupport() {
    }

    public static String toString(Object o) {
        if (o instanceof StringBuilder) {
            return FastStringBuilderTrampoline.toString((StringBuilder) o);
        }
        if (o instanceof StringBuffer) {
            return FastStringBufferTrampoline.toString((StringBuffer) o);
        }
        // Everything else keeps its own toString(). A null argument throws NullPointerException
        // here, as the hooked call would.
        return o.toString();
    }
}
