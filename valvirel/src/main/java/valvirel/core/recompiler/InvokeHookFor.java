package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import valvirel.core.env.KeepClassMember;

/**
 * Hook for invocations to the targeted method.
 *
 * <p>
 * The annotated method is invoked statically in place of the targeted method. Its signature equals the targeted
 * method, optionally with an initial 'this' reference argument before the method arguments (in other words,
 * {@code void method(int x)} may be aliased as {@code void T.method(T this, int x)}).
 */
@Inaccessible
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface InvokeHookFor
{
	/**
	 * The affected method.
	 */
	String method();

	/**
	 * Compatible JRE environments.
	 */
	@KeepClassMember
	JREInfo[] jre() default JREInfo.ANY;

	/**
	 * Compatible OS environments.
	 */
	@KeepClassMember
	OSInfo[] os() default OSInfo.ANY;

	/**
	 * Class names of the callers handled by this hook.
	 */
	@KeepClassMember
	String[] types() default {};

	/**
	 * Similar to {@link #types()} but the names stand for callers to reject.
	 */
	@KeepClassMember
	String[] reject() default {};
}
