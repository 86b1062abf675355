/*
 * Declares a runtime-visible method annotation giving a float property's default, zero unless set,
 * and its min and max, which default to the full finite float range.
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
public @interface DefineFloat {

	float value() default 0f;

	float min() default -Float.MAX_VALUE;

	float max() default Float.MAX_VALUE;

	@Deprecated
	Relevance relevance() default Relevance.USER;
}
