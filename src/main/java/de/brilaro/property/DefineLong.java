/*
 * Declares a runtime-visible method annotation giving a long property's default, zero unless set,
 * and min and max bounds, which default to the whole long range.
 */
package de.brilaro.property;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DefineLong {
	long value() default 0;

	long min() default Long.MIN_VALUE;

	long max() default Long.MAX_VALUE;

	@Deprecated
	Relevance relevance() default Relevance.USER;
}
