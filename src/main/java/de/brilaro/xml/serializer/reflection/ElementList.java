package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stores each entry of a List or array field as a child element named entry (default: the field name).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ElementList {
	String entry() default "";
	boolean required() default false;
	int order() default 0;
}
