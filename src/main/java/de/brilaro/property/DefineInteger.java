/*
 * Declares a runtime-visible method annotation giving an int property's default, zero unless set,
 * and min and max bounds, which default to the whole int range.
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
public @interface DefineInteger {
	int value() default 0;

	int min() default Integer.MIN_VALUE;

	int max() default Integer.MAX_VALUE;

	@Deprecated
	Relevance relevance() default Relevance.USER;
}
