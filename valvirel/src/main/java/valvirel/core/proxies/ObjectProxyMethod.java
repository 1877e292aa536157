package valvirel.core.proxies;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method of an {@link ObjectProxy} subclass as the implementation of methods of the
 * proxied type. Without a value the method stands for the proxied methods of the same name whose
 * parameters it accepts; otherwise it stands for exactly the listed methods, each given as name and
 * JVM descriptor, e.g. "printf(Ljava/lang/String;[Ljava/lang/Object;)Ljava/io/PrintWriter;". The
 * generated class casts the proxy method's result to the proxied method's return type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ObjectProxyMethod {
	/**
	 * Empty selects by name; entries are compared after the proxied method's descriptor is decoded
	 * for application classes.
	 */
	String[] value() default {};
}
