package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stores a field as the text of a child element; the name defaults to the field name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InnerElementText {
	String name() default "";
	boolean required() default false;
	/**
	 * an empty value creates no element
	 */
	boolean ignoreEmpty() default false;
	int order() default 0;
}
