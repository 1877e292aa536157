package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

/**
 * Hook run on entry to a method. Its result is an {@link Action} (passed as an Object) that may
 * make the method return at once or replace its parameters.
 */
@Inaccessible
public class ActionHook extends Hook {

    /**
     * Descriptor suffix of the hooks that return an action.
     */
    public static final String ACTION_RETURN = ")Ljava/lang/Object;";

    private final boolean override;

    /**
     * @param className the class holding the hook method
     * @param methodName the hook method
     * @param descriptor the hook method descriptor: tag, receiver (or Class for static targets),
     *          then the parameters of the target method
     * @param override whether the hook method is injected when the target class does not
     *          declare the target method itself
     */
    public ActionHook(String className, String methodName, String descriptor, boolean override) {
        super(className, methodName, descriptor);

        // Construction fails with a RecompilerError when hasTagDescriptor rejects the descriptor.
        // No ActionHook is ever built without the tag parameter.
        if (!hasTagDescriptor(className, descriptor)) {
            throw RecompilerError.unsupportedOperation("Missing tag descriptor in " + className + "." + methodName + descriptor);
        }
        this.override = override;
    }

    /**
     * Reports the flag given to the constructor; nothing here changes it afterwards.
     */
    public boolean isOverride() {
        return override;
    }

    /**
     * Tells whether the action of this hook may replace the local variable at the given index.
     * The base hook replaces nothing.
     */
    public boolean replace(int index, ValueInfo valueInfo) {
        return false;
    }

    @Override
    protected boolean isCompatibleActionDescriptor(String actionDescriptor) {
        // Only hook methods that return Object count as action hooks. Any other return type,
        // including void, is refused.
        return actionDescriptor.endsWith(ACTION_RETURN);
    }
}
