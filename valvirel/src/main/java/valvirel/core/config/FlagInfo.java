package valvirel.core.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation detailing the information about Guest flags
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@interface FlagInfo {
    /** The value type of the flag. See {@link FlagValueType} */
    FlagValueType type();
    /** The default value of the flag. Defaults to {@code Flag.NULL_VALUE} */
    String value() default Flag.NULL_VALUE;
    /**
     * One of {@link FlagFeature} categories.
     */
    FlagFeature feature();
}
