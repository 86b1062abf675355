package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stores a field as a child element; the name defaults to the field name. Fields are written by ascending order, then in declaration order.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Element {
	String name() default "";
	boolean required() default false;
	int order() default 0;
}
