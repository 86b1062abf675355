/*
 * Declares a runtime-visible method annotation that names a Factory class and a Range class; by
 * default these are NullFactory, which creates null, and UnboundRange.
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
public @interface DefineObject {
	Class<? extends Factory> value() default NullFactory.class;

	Class<? extends Range> range() default UnboundRange.class;

	@Deprecated
	Relevance relevance() default Relevance.INTERNAL;
}
