/*
 * Unwraps an InvocationTargetException to the throwable its reflectively invoked target raised,
 * then rethrows that throwable unchecked if it is an UncatchableThrowable. Any other throwable
 * makes the method return normally.
 */
package valvirel.core.exception;

import java.lang.reflect.InvocationTargetException;

import valvirel.core.jaf.UncatchableThrowable;
import valvirel.core.trampolines.UncatchableThrowablesTrampoline;
import valvirel.core.utils.ThrowableUtils;

public class UncatchableThrowablesTrampolineImpl extends UncatchableThrowablesTrampoline {
    @Override
    protected void evaluateImpl(Throwable t) {
        // unwrap the throwable raised by a reflectively invoked target
        if (t instanceof java.lang.reflect.InvocationTargetException) {
            t = ((InvocationTargetException) t).getTargetException();
        }

        if (t instanceof UncatchableThrowable) {
            ThrowableUtils.rethrowAsUncheckedException(t);
        }
    }    
}
