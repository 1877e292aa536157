/*
 * Runtime-visible method annotation that names the method an exit hook targets, with an override
 * flag that defaults to false and JRE and OS filters that default to ANY.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import valvirel.core.env.KeepClassMember;

@Inaccessible
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ExitHookFor {

    String method();

    boolean override() default false;

    @KeepClassMember
    JREInfo[] jre() default {JREInfo.ANY};

    @KeepClassMember
    OSInfo[] os() default {OSInfo.ANY};

}
