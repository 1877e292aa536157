package drlvm.unsafe;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks runtime classes and members, including the fields and methods the recompiler injects into
 * application classes, as belonging to the agent. It is kept at run time so ClassFileInfo can
 * recognise such elements by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface Inaccessible {
}
