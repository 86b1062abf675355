package de.brilaro.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Documents that a value (a result, parameter or field) is measured in pixels.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Pixel {
}
