/*
 * Declares an annotation, kept at runtime and placed on methods, for a boolean property: a default
 * value that is false unless given, and which values are allowed.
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
public @interface DefineBoolean {
	enum RangeBoolean {
		JUST_TRUE, JUST_FALSE, TRUE_OR_FALSE
	}

	boolean value() default false;

	RangeBoolean range() default RangeBoolean.TRUE_OR_FALSE;

	@Deprecated
	Relevance relevance() default Relevance.USER;
}
