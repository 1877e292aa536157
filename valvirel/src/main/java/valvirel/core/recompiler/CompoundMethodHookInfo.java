/*
 * Merges two MethodHookInfo sources for one target class into a single view, so that each hook
 * lookup consults both sources and each newly added hook is stored in the second. The constructor
 * settles the shared target class and arranges the pair so that firstInfo is never null; when only
 * one argument is non-null, it becomes firstInfo and secondInfo stays null. Lookups return
 * whichever side has a hook and reject a method that both sides hook. Each add method first runs
 * the matching lookup to confirm that no hook exists yet, and only then delegates.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

@Inaccessible
public final class CompoundMethodHookInfo extends MethodHookInfo {

    /**
     * Both arguments must name the same target class when both are given; when both are null there
     * is no class to inherit, so construction fails with unsupportedOperation.
     */
    private static String getTargetClass(MethodHookInfo info1, MethodHookInfo info2) {
        if ((info1 != null && info2 != null) && !info1.getTargetClass().equals(info2.getTargetClass()))
            throw RecompilerError.unsupportedOperation();
        MethodHookInfo info = (info1 != null) ? info1 : info2;
        if (info != null)
            return info.getTargetClass();
        throw RecompilerError.unsupportedOperation();
    }

    private final MethodHookInfo firstInfo;
    private final MethodHookInfo secondInfo;

    public CompoundMethodHookInfo(MethodHookInfo info1, MethodHookInfo info2) {
        super(getTargetClass(info1, info2));
        // For example, (a, b) gives first=a and second=b, while (null, b) gives first=b and
        // second=null, so lookups never have to null-check firstInfo.
        this.firstInfo = (info1 != null) ? info1 : info2;
        this.secondInfo = (info1 != null)? info2 : null;
    }

    @Override
    public void addMethodHook(MemberInfo method, ReturnHook hook) {
        // A lookup with lineNumber -1 over both sources must find nothing; if either source
        // already hooks the method, adding another would make the merged view ambiguous, so it is
        // refused with invalidState.
        ReturnHook returnHook = onExecute(method, -1);
        if (returnHook != null)
            throw RecompilerError.invalidState();
        secondInfo.addMethodHook(method, hook);
    }

    @Override
    public void addEnterHook(MemberInfo method, ActionHook hook) {
        ActionHook actionHook = onEnter(method, -1);
        if (actionHook != null)
            throw RecompilerError.invalidState();
        secondInfo.addEnterHook(method, hook);
    }

    @Override
    public void addExitHook(MemberInfo method, ReturnHook hook) {
        ReturnHook returnHook = onExit(method, -1);
        if (returnHook != null)
            throw RecompilerError.invalidState();
        secondInfo.addExitHook(method, hook);
    }

    @Override
    public void addErrorHook(MemberInfo method, ReturnHook hook) {
        ReturnHook returnHook = onError(method, -1);
        if (returnHook != null)
            throw RecompilerError.invalidState();
        secondInfo.addErrorHook(method, hook);
    }

    @Override
    public ReturnHook onExecute(MemberInfo method, int lineNumber) {
        // Merge rule: if only one side returns a hook, that hook wins; if both return one,
        // invalidState is thrown rather than picking one silently.
        ReturnHook hook1 = firstInfo.onExecute(method, lineNumber);
        ReturnHook hook2 = (secondInfo == null) ? null : secondInfo.onExecute(method, lineNumber);
        if (hook1 == null) return hook2;
        if (hook2 != null) throw RecompilerError.invalidState();
        return hook1;
    }

    @Override
    public ActionHook onEnter(MemberInfo method, int lineNumber) {
        ActionHook hook1 = firstInfo.onEnter(method, lineNumber);
        ActionHook hook2 = (secondInfo == null) ? null : secondInfo.onEnter(method, lineNumber);
        if (hook1 == null) return hook2;
        if (hook2 != null) throw RecompilerError.invalidState();
        return hook1;
    }
    
    @Override
    public ReturnHook onExit(MemberInfo method, int lineNumber) {
        ReturnHook hook1 = firstInfo.onExit(method, lineNumber);
        ReturnHook hook2 = (secondInfo == null) ? null : secondInfo.onExit(method, lineNumber);
        if (hook1 == null) return hook2;
        if (hook2 != null) throw RecompilerError.invalidState();
        return hook1;
    }

    @Override
    public ReturnHook onError(MemberInfo method, int lineNumber) {
        ReturnHook hook1 = firstInfo.onError(method, lineNumber);
        ReturnHook hook2 = (secondInfo == null) ? null : secondInfo.onError(method, lineNumber);
        if (hook1 == null) return hook2;
        if (hook2 != null) throw RecompilerError.invalidState();
        return hook1;
    }

}
