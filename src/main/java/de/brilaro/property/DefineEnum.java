/*
 * Declares a runtime-visible method annotation whose string value must always be given; its
 * relevance defaults to INTERNAL rather than USER.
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
public @interface DefineEnum {
	String value();

	@Deprecated
	Relevance relevance() default Relevance.INTERNAL;
}
