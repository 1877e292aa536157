/*
 * Routes access checks to the current DeserialBackend, with an overload that skips the check when
 * the caller passes allow as true.
 */
package valvirel.core.deserial;

import drlvm.unsafe.Inaccessible;

import valvirel.core.jaf.deserial.DeserialBackend;

@Inaccessible
public final class DeserialHandle {
    static DeserialBackend getBackend() {
        return DeserialBackend.getBackend();
    }

    public static void checkAccess(String target) {
        getBackend().checkSystemAccess(target);
    }

    public static void checkAccess(String target, boolean allow) {
        if (allow) {
            return;
        }
        checkAccess(target);
    }
}
