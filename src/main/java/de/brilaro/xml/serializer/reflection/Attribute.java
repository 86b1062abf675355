package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stores a field as an attribute of the object's element; the name defaults to the field name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Attribute {
	String name() default "";
	boolean required() default false;
	/**
	 * booleans as "1" and "0"
	 */
	boolean boolNumber() default false;
	/**
	 * the form of a java.util.Date value
	 */
	String datePattern() default "yyyy-MM-dd'T'HH:mm:ss";
}
