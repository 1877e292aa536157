package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import valvirel.core.env.KeepClassMember;

@Inaccessible
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface LocalVariableHookFor
{
	// The name of the target method
	String method();

	// The replaced local variables
	char[] variables();

	/**
	 * Has no comment in the file and its effect is not shown here.
	 */
	boolean override() default false;

	// The supported OS
	@KeepClassMember
	OSInfo[] os() default OSInfo.ANY;

	// The supported JRE
	@KeepClassMember
	JREInfo[] jre() default JREInfo.ANY;
}
