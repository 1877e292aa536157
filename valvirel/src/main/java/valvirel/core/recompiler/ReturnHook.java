package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

/**
 * Defines returns as hook, meaning that whenever the method returns anywhere
 * the return code is executed.
 */
@Inaccessible
public class ReturnHook extends Hook {
    /**
     * Decided from the hook descriptor: a static hook carries a Class argument right after the
     * first object parameter.
     */
    private final boolean forStaticMethod;
    private final boolean override;

    /**
     * Defines return handler to determine if the method call should return directly.
     * @param className the name of the class where the <code>methodName</code> is located
     * @param methodName the method where the return is executed
     * @param classMethodDescriptor the actual method signature
     * @param override whether the hook overrides the return; not allowed for static hooks
     */
    public ReturnHook(String className, String methodName, String classMethodDescriptor, boolean override) {
        super(className, methodName, classMethodDescriptor);

        // A return hook may not take an action parameter itself; the action only comes back
        // through the return type.
        if (isActionDescriptor(classMethodDescriptor)) {
            throw RecompilerError.unsupportedOperation("Invalid action descriptor '" + classMethodDescriptor + "'");
        }

        if (!hasTagDescriptor(className, classMethodDescriptor)) {
            throw RecompilerError.unsupportedOperation("Missing tag descriptor in " + className + "." + methodName + classMethodDescriptor);
        }

        // Matches CLASS_ARG_DESC at the position after the first ';'. If there is no ';', indexOf
        // gives -1, so matching starts at index 0.
        forStaticMethod = classMethodDescriptor.regionMatches(
                classMethodDescriptor.indexOf(';') + 1, CLASS_ARG_DESC, 0, CLASS_ARG_DESC.length());

        // Override is refused for static hooks.
        if (override && forStaticMethod) {
            throw RecompilerError.invalidState("Cannot apply override for static hook " + className +
                    "." + methodName + classMethodDescriptor);
        }
        this.override = override;
    }

    public boolean forStaticMethod() {
        return forStaticMethod;
    }

    public boolean isOverride() {
        return override;
    }

    @Override
    protected boolean isCompatibleActionDescriptor(String actionDescriptor) {
        // Only actions ending with the return descriptor can be combined with this hook.
        return actionDescriptor.endsWith(ActionHook.ACTION_RETURN);
    }
}
