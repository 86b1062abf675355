package de.brilaro.property;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Both flags default to true, so a collection is non-null and unmodifiable unless stated
 * otherwise.
 */
@Documented
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DefineCollection {
	/**
	 * Whether the collection must not be null.
	 */
	public boolean notNull() default true;

	/**
	 * Whether the collection is unmodifiable.
	 */
	public boolean unmodifiable() default true;
}
