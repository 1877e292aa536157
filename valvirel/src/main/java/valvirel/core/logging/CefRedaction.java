/*
 * Decides which extension keys CefEvent.addExtension may write, based on the key list in the
 * redaction flag. The private constructor means only the subclasses defined here exist: an
 * allow-all instance when the list is empty, and a deny list otherwise.
 */
package valvirel.core.logging;

import valvirel.core.config.Flag;

abstract class CefRedaction {
    abstract boolean isAllowed(String key);

    private CefRedaction() {
        // Prevent subclassing outside this file.
    }

    private static final CefRedaction NO_REDACTION = new CefRedaction() {
        @Override
        boolean isAllowed(String key) {
            return true;
        }
    };

    private static class CefRedactionEnabled extends CefRedaction {
        private final String[] extensions;

        private CefRedactionEnabled(String[] extensions) {
            this.extensions = extensions;
        }

        @Override
        boolean isAllowed(String key) {
            // Keys are matched exactly and case-sensitively, and any key in the list is refused.
            for (String ext : this.extensions) {
                if (ext.equals(key)) {
                    return false;
                }
            }
            return true;
        }
    }

    static CefRedaction getInstance() {
        String[] extensions = Flag.getArrayValue("oceanic.log.cef.redaction");
        if (extensions.length == 0) {
            return NO_REDACTION;
        } else {
            return new CefRedactionEnabled(extensions);
        }
    }
}
