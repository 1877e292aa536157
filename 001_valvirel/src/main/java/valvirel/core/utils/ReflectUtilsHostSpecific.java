package valvirel.core.utils;

import java.lang.StackWalker.StackFrame;
import java.util.Optional;

/**
 * Caller lookup for Java 9 and later, where sun.reflect.Reflection.getCallerClass(int) is gone.
 */
public final class ReflectUtilsHostSpecific {

    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private ReflectUtilsHostSpecific() {
    }

    /**
     * Same numbering as Reflection.getCallerClass(int): 0 is this class, 1 the class calling this
     * method, 2 its caller, and so on.
     *
     * @return the class at that depth of the stack, or null if the stack is not that deep
     */
    public static Class getCallerClass(final int depth) {
        final Optional<StackFrame> frame = WALKER.walk(s -> s.skip(depth).findFirst());
        return frame.isPresent() ? frame.get().getDeclaringClass() : null;
    }
}
