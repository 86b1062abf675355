/*
 * Declares a runtime-visible method annotation giving a double property's default, zero unless
 * set, and its bounds, which default to plus or minus Float.MAX_VALUE widened to double.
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
public @interface DefineDouble {
	double value() default 0.0;

	double min() default -Float.MAX_VALUE;

	double max() default Float.MAX_VALUE;

	@Deprecated
	Relevance relevance() default Relevance.USER;
}
