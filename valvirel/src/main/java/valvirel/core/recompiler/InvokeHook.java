package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

/**
 * Hook called in place of an invocation of the targeted method. The hook takes the arguments of
 * the target, optionally preceded by the receiver, and returns a compatible type.
 */
@Inaccessible
public class InvokeHook extends Hook {

    /**
     * Shared by every hook without rejected callers; acceptCaller only reads it, so one empty
     * array serves them all.
     */
    private static final String[] NO_CALLERS = new String[0];

    /**
     * Internal names of the calling classes whose invocations are left untouched.
     */
    private final String[] rejectedCallers;

    public InvokeHook(String className, String methodName, String descriptor, String[] rejectedCallers) {
        super(className, methodName, descriptor);
        if (rejectedCallers == null || rejectedCallers.length == 0) {
            this.rejectedCallers = NO_CALLERS;
        } else {
            this.rejectedCallers = new String[rejectedCallers.length];
            for (int i = 0; i < rejectedCallers.length; i++) {
                // Dotted names become internal names, for example "a.b.C" becomes "a/b/C", so they
                // compare with the caller names passed to acceptCaller.
                this.rejectedCallers[i] = rejectedCallers[i].replace('.', '/');
            }
        }
    }

    /**
     * @param callerName internal name of the class making the invocation, or null when it is not
     *          known (reflective calls)
     * @return false if the hook must not apply to invocations made by this caller
     */
    public boolean acceptCaller(String callerName) {
        if (callerName == null) {
            return true;
        }
        // Matching is exact, so listing "a/b/C" does not reject a nested class such as "a/b/C$D".
        for (String rejected : rejectedCallers) {
            if (rejected.equals(callerName)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean isCompatibleActionDescriptor(String actionDescriptor) {
        // An invoke hook stands for the invocation itself, so it never returns an action.
        return false;
    }
}
