package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

/**
 * Hooking information about the callers of one target class, registered with
 * {@link Recompiler#addCallerHook(CallerHookInfo)}.
 */
@Inaccessible
public class CallerHookInfo extends HookInfo {

    public CallerHookInfo(String targetClass) {
        super(targetClass);
    }

    @Override
    public String toString() {
        // The text names only the target class, so two infos for the same class print alike.
        return "CallerHookInfo[" + getTargetClass() + "]";
    }
}
