package valvirel.core.jaf;

import drlvm.unsafe.Inaccessible;

import valvirel.core.env.NSLRSupport;
import valvirel.core.utils.ArraysUtils;

@Inaccessible
public class TraceLogThrowable extends Throwable {

    /** @see Throwable#getStackTrace() */
    @Override
    public StackTraceElement[] getStackTrace() {
        return getStackTraceImpl(false);
    }

    /**
     * Sanitizes the stack trace in place: Valvirel entries are replaced with null and entries with encoded class
     * names are replaced with decoded ones. It assumes that the original array is no longer needed; the array
     * returned is the original array.
     *
     * @return StackTraceElement[] with Valvirel entries nulled out
     */
    public StackTraceElement[] getZeroCopyStackTrace() {
        return getStackTraceImpl(true);
    }

    private StackTraceElement[] getStackTraceImpl(final boolean zeroCopy) {

        // super.getStackTrace returns a fresh copy, so writing into it in place does not disturb
        // the throwable's own trace.
        final StackTraceElement[] stackTrace = super.getStackTrace();
        int finalLength = 0;

        for (int i = 0; i < stackTrace.length; ++i) {
            final StackTraceElement currentElement = stackTrace[i];
            final StackTraceElement validateElement = sanitize(currentElement);

            // In zero-copy mode the array keeps its length, and filtered entries are left as null.
            // Callers must therefore skip null slots.
            if (zeroCopy) {
                if (validateElement != currentElement) {
                    /* need to update the array */
                    stackTrace[i] = validateElement;
                }
            } else if (validateElement != null) {
                // Surviving entries are compacted to the front. finalLength never runs ahead of i,
                // so no entry is overwritten before it is read.
                stackTrace[finalLength++] = validateElement;
            }
        }

        if (!zeroCopy && (finalLength < stackTrace.length)) {
            // A copy is made only when something was dropped. Otherwise the same array is
            // returned.
            return ArraysUtils.copyOf(stackTrace, finalLength);
        }

        return stackTrace;
    }

    private static StackTraceElement sanitize(final StackTraceElement element) {

        if (null == element) {
            return null;
        }

        final String className = element.getClassName();

        /* filter out internal classes */
        if (className.startsWith("valvirel.")) {
            return null;
        }

        final String fixupClass = NSLRSupport.decodeName(className);

        // A reference comparison is used, so an unchanged name returned as the same instance keeps
        // the original element without allocating a new one.
        if (className == fixupClass) {
            return element;
        }

        /* in case we get a fix up class, create replacement for it */
        return new StackTraceElement(fixupClass, element.getMethodName(), element.getFileName(), element.getLineNumber());
    }
}
