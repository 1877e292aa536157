package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import valvirel.core.env.KeepClassMember;

/**
 * This annotattion is used to mark recompiler hooks for a specific method to be
 * inserted into a specific method form a specific class.
 */
@Inaccessible
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface MethodHookFor {
    /**
     * Method that has to be hooked.
     */
    String method();

    /**
     * Whether the hook is an override hook.
     */
    boolean override() default false;

    /**
     * JREs where the hook should be inserted
     */
    @KeepClassMember
    JREInfo[] jre() default {JREInfo.ANY};

    /**
     * OSes where the hook should be inserted
     */
    @KeepClassMember
    OSInfo[] os() default {OSInfo.ANY};
}
